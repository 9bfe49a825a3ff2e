/*
 * Lists the four disbursement approval states, including NOT_REQUIRED.
 */
package unnamed

enum class DisbursementApprovalStatus {
    NOT_REQUIRED,
    PENDING,
    APPROVED,
    REJECTED
}
