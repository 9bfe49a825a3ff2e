/*
 * Describes one uploaded document: its type, file metadata, upload time, verification status, url
 * and s3Key.
 */
package com.example.okoamkenya.model.loans.applications

data class DocumentWithSignedUrl(
    val type: String,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val uploadedAt: String,
    val verificationStatus: String,
    val url: String,
    val s3Key: String
)
