package com.example.okoamkenya.ui.admin.applications

import com.example.okoamkenya.model.loans.applications.ApplicationStats
import unnamed.LoanApplication

/**
 * Starts with isLoading true, so a freshly created state shows as loading;
 * filteredApplications is held apart from applications and starts empty.
 */
data class AdminApplicationsUiState(
    val isLoading:        Boolean = true,
    val isRefreshing:     Boolean = false,
    val applications:     List<LoanApplication> = emptyList(),
    val filteredApplications: List<LoanApplication> = emptyList(),
    val stats:            ApplicationStats? = null,
    val selectedFilter:   ApplicationFilter = ApplicationFilter.ALL,
    val searchQuery:      String = "",
    val error:            AdminListError? = null,
    val errorMessage:     String? = null,
    val sessionExpired:   Boolean = false,
    val firstName:        String = "",
)
