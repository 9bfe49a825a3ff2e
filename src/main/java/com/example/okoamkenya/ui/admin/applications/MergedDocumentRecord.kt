/*
 * Merges a loan application's documents and a user's profile documents into one list of
 * MergedDocumentRecord. Each converter tags the record with its source. mergeDocuments keys
 * records by type so profile records replace application ones, then orders them by a fixed type
 * list.
 */
package com.example.okoamkenya.ui.admin.applications

import com.example.okoamkenya.model.loans.VerificationStatus
import com.example.okoamkenya.model.loans.documents.UserDocumentRecord
import unnamed.DocumentRecord

data class MergedDocumentRecord(
    val type: String,
    val fileName: String,
    val fileUrl: String,
    val signedUrl: String?,
    val uploadedAt: String,
    val fileSize: Long,
    val mimeType: String,
    val verificationStatus: VerificationStatus,
    val verificationNotes: String? = null,
    val verifiedAt: String? = null,
    val verifiedBy: String? = null,
    val source: DocumentSource,
    val sourceLabel: String
)

/**
 * Application records get no signed URL here.
 */
fun DocumentRecord.toMerged() = MergedDocumentRecord(
    type = type, fileName = fileName, fileUrl = fileUrl, signedUrl = null,
    uploadedAt = uploadedAt, fileSize = fileSize.toLong(), mimeType = mimeType,
    verificationStatus = verificationStatus, verificationNotes = verificationNotes,
    verifiedAt = verifiedAt, verifiedBy = verifiedBy,
    source = DocumentSource.LOAN_APPLICATION, sourceLabel = "Application"
)

fun UserDocumentRecord.toMerged() = MergedDocumentRecord(
    type = type, fileName = fileName, fileUrl = fileUrl, signedUrl = signedUrl,
    uploadedAt = uploadedAt, fileSize = fileSize, mimeType = mimeType,
    verificationStatus = when (verificationStatus.uppercase()) {
        "VERIFIED" -> VerificationStatus.VERIFIED
        "FAILED" -> VerificationStatus.FAILED
        else -> VerificationStatus.PENDING
    },
    verificationNotes = verificationNotes,
    verifiedAt = verifiedAt,
    verifiedBy = verifiedBy,
    source = DocumentSource.USER_PROFILE,
    sourceLabel = "User Profile"
)

fun mergeDocuments(
    loanDocs: List<DocumentRecord>,
    userDocs: List<UserDocumentRecord>
): List<MergedDocumentRecord> {
    val merged = mutableMapOf<String, MergedDocumentRecord>()
    loanDocs.forEach { merged[it.type] = it.toMerged() }
    // Profile records are inserted second, so one overwrites an application record of the same
    // type; within one list the last record of a type wins.
    userDocs.forEach { merged[it.type] = it.toMerged() }
    val typeOrder = listOf(
        "NATIONAL_ID_FRONT", "NATIONAL_ID_BACK", "PROOF_OF_INCOME",
        "PAYSLIP", "BANK_STATEMENT", "GUARANTOR_ID"
    )
    // Known types sort by their list position. Unknown types get Int.MAX_VALUE and land after them
    // in map insertion order, since sortedBy is stable.
    return merged.values.sortedBy { rec ->
        typeOrder.indexOf(rec.type).takeIf { it != -1 } ?: Int.MAX_VALUE
    }
}
