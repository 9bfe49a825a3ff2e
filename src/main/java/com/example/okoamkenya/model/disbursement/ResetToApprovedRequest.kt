/*
 * Wraps a single reason string, which may be null when no reason is supplied.
 */
package com.example.okoamkenya.model.disbursement

data class ResetToApprovedRequest(
    val reason: String?
)
