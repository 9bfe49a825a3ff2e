/*
 * Pairs a success flag with a list of DocumentRecord entries, and both must be present when
 * decoding.
 */
package com.example.okoamkenya.model.loans.review

import kotlinx.serialization.Serializable

import unnamed.DocumentRecord

@Serializable
data class DocumentsResponse(
    val success: Boolean,
    val documents: List<DocumentRecord>
)
