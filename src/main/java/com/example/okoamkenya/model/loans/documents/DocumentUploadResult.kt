/*
 * File details returned after an upload; key is nullable, fileSize an Int.
 */
package com.example.okoamkenya.model.loans.documents

data class DocumentUploadResult(
    val url: String,
    val fileName: String,
    val fileSize: Int,
    val mimeType: String,
    val key: String?
)
