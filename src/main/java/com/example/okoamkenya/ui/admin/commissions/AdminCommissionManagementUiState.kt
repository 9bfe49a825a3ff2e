/*
 * Snapshot of the commission management screen: unpaid commissions and a filtered subset, their
 * total, active filters, an optional payment dialog and status flags. It starts out loading, since
 * isLoading defaults to true.
 */
package com.example.okoamkenya.ui.admin.commissions

import com.example.okoamkenya.model.referrals.Commission

data class AdminCommissionManagementUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val unpaidCommissions: List<Commission> = emptyList(),
    val filteredCommissions: List<Commission> = emptyList(),
    val totalAmount: Double = 0.0,
    val selectedAgentFilter: String? = null,
    val searchQuery: String = "",
    val paymentDialog: PaymentDialogState? = null,
    val errorMessage: String? = null,
    val isPaymentSuccess: Boolean = false,
    val isSessionExpired: Boolean = false,
    val userName: String = ""
)
