/*
 * Lists the four states an approval consent can take.
 */
package unnamed

enum class ApprovalConsentStatus {
    PENDING,
    ACCEPTED,
    REJECTED,
    EXPIRED
}
