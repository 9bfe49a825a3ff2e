/*
 * Names the seven states a disbursement card can show, including retryable and non-retryable
 * failures.
 */
package com.example.okoamkenya.ui.admin.applications

enum class DisbursementCardVariant {
    STATUS_ERROR,
    AWAITING_APPROVAL,
    FAILED_CAN_RETRY,
    FAILED_NO_RETRY,
    PROCESSING,
    COMPLETED,
    NOT_INITIATED
}
