/*
 * Serializable request setting a document type's status, where notes may be omitted and then
 * decodes as null.
 */
package com.example.okoamkenya.model.loans.review

import kotlinx.serialization.Serializable

@Serializable
data class VerifyDocumentRequest(
    val documentType: String,
    val status: String,
    val notes: String? = null
)
