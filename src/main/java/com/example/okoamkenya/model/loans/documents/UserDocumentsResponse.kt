/*
 * Lists document records with a success flag; missing defaults to empty.
 */
package com.example.okoamkenya.model.loans.documents

data class UserDocumentsResponse(
    val success: Boolean,
    val documents: List<UserDocumentRecord>,
    val missing: List<String> = emptyList()
)
