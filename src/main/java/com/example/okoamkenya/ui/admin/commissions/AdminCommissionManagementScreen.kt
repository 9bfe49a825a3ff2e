package com.example.okoamkenya.ui.admin.commissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.model.referrals.Commission
import com.example.okoamkenya.ui.admin.agents.AdminTopBar
import com.example.okoamkenya.ui.loans.fmtCurrency
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

private val PAYMENT_METHODS = listOf("M-PESA", "BANK_TRANSFER", "CASH")

/**
 * Unpaid agent commissions with their total, a search over borrower, phone and loan number, and
 * a filter to one agent ("This agent only" on a commission, "All agents" to clear it). Paying
 * asks for a reference and a method; the paid commission then leaves the list. An expired
 * session calls onNavigateToLogin, which leads to login.
 */
@Composable
fun AdminCommissionManagementScreen(
    upPress: () -> Unit,
    onNavigateToLogin: () -> Unit,
    viewModel: AdminCommissionManagementViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState by viewModel.uiState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()

    LaunchedEffect(uiState.isSessionExpired) {
        if (uiState.isSessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }

    LaunchedEffect(uiState.isPaymentSuccess) {
        if (uiState.isPaymentSuccess) {
            scaffoldState.snackbarHostState.showSnackbar("Commission paid successfully")
            viewModel.onPaymentSuccessHandled()
        }
    }

    uiState.paymentDialog?.let { dialog ->
        PaymentDialog(
            dialog = dialog,
            error = uiState.errorMessage,
            onReferenceChange = viewModel::onPaymentReferenceChange,
            onMethodChange = viewModel::onPaymentMethodChange,
            onConfirm = viewModel::processPayment,
            onDismiss = { viewModel.hidePaymentDialog(); viewModel.clearError() }
        )
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = {
            AdminTopBar("Commissions", upPress) {
                IconButton(onClick = viewModel::refresh, enabled = !uiState.isRefreshing) {
                    Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                }
            }
        },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                // The count and the amount are of the same list, the one shown.
                val shown = uiState.filteredCommissions
                Text(
                    "Unpaid: ${shown.size} · ${shown.sumOf { it.commissionAmount }.fmtCurrency()}",
                    fontWeight = FontWeight.Bold,
                    color = OkoaMkenyaTheme.colors.textPrimary,
                    modifier = Modifier.padding(top = 12.dp)
                )
                if (uiState.paymentDialog == null) uiState.errorMessage?.let { Text(it, color = OkoaMkenyaTheme.colors.error) }
                OutlinedTextField(
                    value = uiState.searchQuery,
                    onValueChange = viewModel::onSearchQueryChange,
                    label = { Text("Search commissions") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                uiState.selectedAgentFilter?.let { agentId ->
                    // The agent is named through the people on its commissions, as the rows name them.
                    val named = uiState.unpaidCommissions.firstOrNull()?.let { "of ${it.user?.fullName ?: it.userId}" } ?: agentId
                    FilterChip(
                        selected = true,
                        onClick = { viewModel.loadUnpaidCommissions(null) },
                        label = { Text("Agent $named · All agents") }
                    )
                }
            }
            when {
                uiState.isLoading -> item { CircularProgressIndicator(Modifier.padding(24.dp)) }
                uiState.filteredCommissions.isEmpty() -> item {
                    Text("No unpaid commissions", color = OkoaMkenyaTheme.colors.textSecondary, modifier = Modifier.padding(24.dp))
                }
                else -> items(uiState.filteredCommissions, key = { it.id }) { commission ->
                    CommissionItem(
                        commission,
                        filtered = uiState.selectedAgentFilter != null,
                        onFilter = { viewModel.loadUnpaidCommissions(commission.agentId) },
                        onPay = { viewModel.showPaymentDialog(commission) }
                    )
                }
            }
        }
    }
}

@Composable
private fun CommissionItem(commission: Commission, filtered: Boolean, onFilter: () -> Unit, onPay: () -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.cardBackground)) {
        Column(Modifier.padding(12.dp)) {
            Text(commission.commissionAmount.fmtCurrency(), fontWeight = FontWeight.Bold, color = OkoaMkenyaTheme.colors.textPrimary)
            Text(
                "${commission.user?.fullName ?: commission.userId} · ${commission.loan?.loanNumber ?: commission.loanId}",
                color = OkoaMkenyaTheme.colors.textSecondary
            )
            Text(
                "${commission.commissionRate}% of ${commission.loanAmount.fmtCurrency()} · ${commission.status}",
                color = OkoaMkenyaTheme.colors.textSecondary
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                if (!filtered) TextButton(onClick = onFilter) { Text("This agent only") }
                Button(onClick = onPay) { Text("Pay") }
            }
        }
    }
}

@Composable
private fun PaymentDialog(
    dialog: PaymentDialogState,
    error: String?,
    onReferenceChange: (String) -> Unit,
    onMethodChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Pay ${(dialog.commission?.commissionAmount ?: 0.0).fmtCurrency()}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = dialog.paymentReference,
                    onValueChange = onReferenceChange,
                    label = { Text("Payment Reference") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    PAYMENT_METHODS.forEach { method ->
                        FilterChip(
                            selected = dialog.paymentMethod == method,
                            onClick = { onMethodChange(method) },
                            label = { Text(method) }
                        )
                    }
                }
                error?.let { Text(it, color = OkoaMkenyaTheme.colors.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !dialog.isProcessing) {
                Text(if (dialog.isProcessing) "Paying…" else "Confirm Payment")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
