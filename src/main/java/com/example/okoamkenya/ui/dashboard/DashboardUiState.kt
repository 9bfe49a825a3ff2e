package com.example.okoamkenya.ui.dashboard

import com.example.okoamkenya.model.auth.User
import unnamed.LoanApplication

/**
 * Data State Model
 */
data class DashboardUiState(
    val isInitialLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val sessionExpired: Boolean = false,
    val user: User? = null,
    val userName: String = "",
    val isEmailVerified: Boolean = false,
    val isAdmin: Boolean = false,
    val isAgent: Boolean = false,           // Flag for agent role
    val isProfileComplete: Boolean = false,
    val profileCompletionPercentage: Int = 0,
    val missingProfileFields: List<String> = emptyList(),
    val activeLoansCount: Int = 0,
    val pendingApplicationsCount: Int = 0,
    val totalLoanAmount: Double = 0.0,
    val approvedButNotDisbursed: Int = 0,
    val recentApplications: List<LoanApplication> = emptyList(),
    val applicationsNeedingDocuments: List<LoanApplication> = emptyList(),
    val unreadNotificationsCount: Int = 0,
    val hasConsentRequests: Boolean = false,
    val consentRequestCount: Int = 0,
    val agentPendingReviews: Int = 0,        // Count of applications waiting for agent review
    // Application eligibility
    val canApplyForLoan: Boolean = false,
    val hasActiveLoan: Boolean = false,
    val hasPendingApplication: Boolean = false,
    val applicationBlockReason: String? = null,
    // Error state
    val errorState: DashboardErrorState? = null,
    val lastRefreshTime: Long? = null
)
