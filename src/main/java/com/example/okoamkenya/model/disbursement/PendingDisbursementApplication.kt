/*
 * Holds one application's applicant, approved and requested amounts as Double, consent time as a
 * string, grace-period flag and whole days pending.
 */
package com.example.okoamkenya.model.disbursement

data class PendingDisbursementApplication(
    val id: String,
    val applicationNumber: String,
    val user: UserInfo,
    val approvedAmount: Double,
    val requestedAmount: Double,
    val consentGivenAt: String,
    val acceptedInGracePeriod: Boolean,
    val loanProduct: String,
    val daysPending: Int
)
