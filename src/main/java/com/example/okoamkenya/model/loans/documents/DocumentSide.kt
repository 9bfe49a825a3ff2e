/*
 * Names which face of a document an upload captures; SINGLE covers one-sided documents.
 */
package com.example.okoamkenya.model.loans.documents

enum class DocumentSide {
    FRONT,
    BACK,
    SINGLE
}
