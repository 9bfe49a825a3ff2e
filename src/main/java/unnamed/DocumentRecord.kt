/*
 * Describes one uploaded file by type, location, size and MIME type, with its verification status;
 * notes, time and verifier may be null.
 */
package unnamed

import com.example.okoamkenya.model.loans.VerificationStatus

data class DocumentRecord(
    val type: String,
    val fileName: String,
    val fileUrl: String,
    val uploadedAt: String,
    val fileSize: Int,
    val mimeType: String,
    val verificationStatus: VerificationStatus,
    val verificationNotes: String? = null,
    val verifiedAt: String? = null,
    val verifiedBy: String? = null
)
