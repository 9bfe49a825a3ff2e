/*
 * Reply carrying a single document URL with a success flag.
 */
package com.example.okoamkenya.model.loans.documents

data class DocumentUrlResponse(
    val success: Boolean,
    val url: String
)
