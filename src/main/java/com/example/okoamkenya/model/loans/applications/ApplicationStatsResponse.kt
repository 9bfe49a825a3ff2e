package com.example.okoamkenya.model.loans.applications

/**
 * ApplicationStatsResponse
 *
 * Returns counts of applications broken down by status.
 */
data class ApplicationStatsResponse(
    val success: Boolean,
    val stats: ApplicationStats
)
