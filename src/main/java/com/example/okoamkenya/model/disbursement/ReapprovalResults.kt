/*
 * Holds two outcome flags and a list of error strings, empty when none are recorded.
 */
package com.example.okoamkenya.model.disbursement

data class ReapprovalResults(
    val notificationsSent: Boolean,
    val disbursementInitiated: Boolean,
    val errors: List<String>
)
