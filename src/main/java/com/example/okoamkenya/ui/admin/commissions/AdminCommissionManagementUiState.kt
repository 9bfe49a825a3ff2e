package com.example.okoamkenya.ui.admin.commissions

import com.example.okoamkenya.model.referrals.Commission

/**
 * isLoading starts true, so the first render shows loading rather than empty lists.
 */
data class AdminCommissionManagementUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val unpaidCommissions: List<Commission> = emptyList(),
    val filteredCommissions: List<Commission> = emptyList(),
    val totalUnpaidAmount: Double = 0.0,
    val selectedAgentFilter: String? = null,
    val searchQuery: String = "",
    val paymentDialog: PaymentDialogState? = null,
    val error: String? = null,
    val paymentSuccess: Boolean = false,
    val sessionExpired: Boolean = false,
    val userName: String = ""
)
