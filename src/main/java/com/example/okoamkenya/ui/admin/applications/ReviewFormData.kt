/*
 * Holds the inputs of an application review and reports whether they are complete enough for the
 * chosen decision.
 */
package com.example.okoamkenya.ui.admin.applications

data class ReviewFormData(
    val decision: ReviewDecision = ReviewDecision.APPROVED,
    val approvedAmount: String = "",
    val reviewNotes: String = "",
    val rejectionReason: String = "",
    val skipDocumentVerification: Boolean = false,
    val skipGuarantorVerification: Boolean = false,
    val overrideReason: String = ""
) {
    /**
     * True when either verification is skipped, which makes an override reason required for
     * approval.
     */
    val hasOverrides: Boolean get() = skipDocumentVerification || skipGuarantorVerification

    fun isValid(): Boolean = when (decision) {
        ReviewDecision.APPROVED -> {
            approvedAmount.isNotBlank() && approvedAmount.toDoubleOrNull() != null &&
                    (!hasOverrides || overrideReason.isNotBlank())
        }
        ReviewDecision.REJECTED -> rejectionReason.isNotBlank()
    }
}
