package com.example.okoamkenya.ui.dashboard

import com.example.okoamkenya.model.auth.User
import unnamed.LoanApplication

/**
 * Data State Model
 */
data class DashboardUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isSessionExpired: Boolean = false,
    val currentUser: User? = null,
    val userName: String = "",
    val isEmailVerified: Boolean = false,
    val isAdmin: Boolean = false,
    val isAgent: Boolean = false,           // Flag for agent role
    val isProfileComplete: Boolean = false,
    val profileCompletionPercentage: Int = 0,
    val missingProfileFields: List<String> = emptyList(),
    val activeLoans: Int = 0,
    val pendingApplications: Int = 0,
    val activeLoansAmount: Double = 0.0,
    val approvedApplications: Int = 0,
    val recentApplications: List<LoanApplication> = emptyList(),
    val applicationsMissingUserDocuments: List<LoanApplication> = emptyList(),
    val unreadNotifications: Int = 0,
    val hasPendingMatchingConsents: Boolean = false,
    val pendingMatchingConsentCount: Int = 0,
    val pendingAgentReviews: Int = 0,        // Count of applications waiting for agent review
    // Application eligibility
    val canApply: Boolean = false,
    val hasActiveLoan: Boolean = false,
    val hasPendingApplication: Boolean = false,
    val canApplyReason: String? = null,
    // Error state
    val errorState: DashboardErrorState? = null,
    val lastUpdated: Long? = null
)
