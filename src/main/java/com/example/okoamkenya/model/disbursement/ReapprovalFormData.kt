/*
 * Holds reapproval form choices; both retry flags default to true, so callers opt out.
 */
package com.example.okoamkenya.model.disbursement

data class ReapprovalFormData(
    val retryNotifications: Boolean = true,
    val retryDisbursement: Boolean = true,
    val notes: String = ""
)
