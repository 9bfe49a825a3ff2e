package com.example.okoamkenya.ui.dashboard

import unnamed.LoanApplication

/**
 * Result wrapper for application list
 */
data class DashboardAppList(
    val items: List<LoanApplication>,
    val hiddenCount: Int
)
