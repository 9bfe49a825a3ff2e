/*
 * Names the document kinds that records are matched against by name.
 */
package com.example.okoamkenya.data

enum class UserDocumentType {
    NATIONAL_ID_FRONT,
    NATIONAL_ID_BACK,
    PROOF_OF_INCOME
}
