/*
 * Carries one disbursement's id, status and creation time, all as strings.
 */
package com.example.okoamkenya.model.disbursement

data class DisbursementSummary(
    val id: String,
    val status: String,
    val createdAt: String
)
