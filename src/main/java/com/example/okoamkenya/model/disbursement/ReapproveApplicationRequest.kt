/*
 * Each field is nullable, so a caller can leave either retry flag or the notes unset.
 */
package com.example.okoamkenya.model.disbursement

data class ReapproveApplicationRequest(
    val retryNotifications: Boolean?,
    val retryDisbursement: Boolean?,
    val notes: String?
)
