package com.example.okoamkenya.model.loans.applications

/* ============================================================
   APPLICATION STATS
   Maps to the "stats" object in ApplicationStatsResponse
   ============================================================ */

data class ApplicationStats(
    val total: Int,
    val submitted: Int,
    val agentReview: Int,
    val agentApproved: Int,
    val agentRejected: Int,
    val underReview: Int,
    val approved: Int,
    val rejected: Int,
    val approvalRate: Double
)
