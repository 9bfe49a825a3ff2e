package com.example.okoamkenya.ui.payment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.model.loans.Loan
import com.example.okoamkenya.ui.components.AppTextField
import com.example.okoamkenya.ui.components.LoadingButton
import com.example.okoamkenya.ui.loans.fmtCurrency
import com.example.okoamkenya.ui.loans.fmtDate
import com.example.okoamkenya.ui.profile.ProfileTopBar
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * A loan's repayment schedule and payments (the loan id comes from the route through the
 * ViewModel's saved-state handle). An admin also records manual payments here. With embedded,
 * only the schedule and payments are drawn, inside a screen that already scrolls and owns the
 * ViewModel's effects (MakePaymentScreen). An expired session calls onNavigateToLogin.
 */
@Composable
fun PaymentHistoryScreen(
    upPress: () -> Unit,
    onNavigateToLogin: () -> Unit,
    embedded: Boolean = false,
    viewModel: PaymentViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState by viewModel.uiState.collectAsState()
    if (embedded) {
        PaymentHistoryBody(uiState)
        return
    }
    val scaffoldState = rememberAppScaffoldState()

    LaunchedEffect(uiState.isSessionExpired) {
        if (uiState.isSessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }
    LaunchedEffect(uiState.recordPaymentSuccess) {
        if (uiState.recordPaymentSuccess) {
            scaffoldState.snackbarHostState.showSnackbar("Payment recorded")
            viewModel.clearRecordPaymentSuccess()
        }
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { ProfileTopBar("Payment History", upPress) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (uiState.isLoading) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                return@Column
            }
            uiState.error?.let { Text(it, color = OkoaMkenyaTheme.colors.error) }
            uiState.loanDetail?.let { LoanSummaryCard(it) }
            if (uiState.isAdmin && uiState.loanDetail != null) {
                OutlinedButton(onClick = viewModel::showRecordPaymentDialog, modifier = Modifier.fillMaxWidth()) {
                    Text("Record Manual Payment")
                }
            }
            PaymentHistoryBody(uiState)
        }
    }

    if (uiState.showRecordPaymentDialog) {
        RecordPaymentDialog(
            isRecording = uiState.isRecordingPayment,
            error = uiState.recordPaymentError,
            onDismiss = viewModel::hideRecordPaymentDialog,
            onRecord = viewModel::recordManualPayment
        )
    }
}

/** Loan number, status and the paid and outstanding amounts. */
@Composable
internal fun LoanSummaryCard(loan: Loan) {
    val colors = OkoaMkenyaTheme.colors
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colors.cardBackground)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Loan #${loan.loanNumber}", fontWeight = FontWeight.Bold, color = colors.textPrimary)
            Text(loan.statusText, color = colors.textSecondary)
            AmountRow("Total to repay", loan.totalAmount)
            AmountRow("Paid", loan.amountPaid)
            AmountRow("Outstanding balance", loan.currentBalance)
            Text("Next payment: ${loan.nextPaymentDate.fmtDate()}", color = colors.textSecondary)
        }
    }
}

@Composable
private fun AmountRow(label: String, amount: Double) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = OkoaMkenyaTheme.colors.textSecondary)
        Text(amount.fmtCurrency(), fontWeight = FontWeight.SemiBold, color = OkoaMkenyaTheme.colors.textPrimary)
    }
}

@Composable
private fun PaymentHistoryBody(uiState: PaymentUiState) {
    val colors = OkoaMkenyaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Repayment Schedule", style = MaterialTheme.typography.titleMedium, color = colors.textPrimary)
        if (uiState.isLoadingHistory) CircularProgressIndicator()
        uiState.paymentSchedule.forEach { item ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("#${item.installmentNumber}  ${item.dueDate.fmtDate()}", color = colors.textPrimary)
                Text("${item.totalAmount.fmtCurrency()}  ${item.status}", color = if (item.status == "OVERDUE") colors.error else colors.textSecondary)
            }
        }
        Text("Payments", style = MaterialTheme.typography.titleMedium, color = colors.textPrimary)
        if (!uiState.isLoadingHistory && uiState.paymentHistory.isEmpty()) {
            Text("No payments yet", color = colors.textSecondary)
        }
        uiState.paymentHistory.forEach { p ->
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colors.cardBackground)) {
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Column {
                        Text(p.paymentNumber, fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
                        Text("${p.method} · ${p.createdAt.fmtDate()}", style = MaterialTheme.typography.bodySmall, color = colors.textSecondary)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(p.amount.fmtCurrency(), fontWeight = FontWeight.Bold, color = colors.textPrimary)
                        Text(p.status, color = if (p.status == "COMPLETED") colors.success else colors.warning)
                    }
                }
            }
        }
    }
}

@Composable
private fun RecordPaymentDialog(
    isRecording: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onRecord: (Double, String, String, String?) -> Unit
) {
    var amount by remember { mutableStateOf("") }
    var method by remember { mutableStateOf("CASH") }
    var reference by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    val value = amount.toDoubleOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Record Payment") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AppTextField(amount, { amount = it }, "Amount (KES)", "e.g. 1000", Icons.Default.AttachMoney, false, false, null)
                AppTextField(method, { method = it }, "Method", "CASH, BANK or MPESA", Icons.Default.Payments, false, false, null)
                AppTextField(reference, { reference = it }, "Reference", "Receipt or transaction code", Icons.Default.Receipt, false, false, null)
                AppTextField(notes, { notes = it }, "Notes", "Optional", Icons.Default.Notes, false, false, null)
                error?.let { Text(it, color = OkoaMkenyaTheme.colors.error) }
            }
        },
        confirmButton = {
            LoadingButton("Record", isRecording, value != null && value > 0 && method.isNotBlank()) {
                onRecord(value ?: 0.0, method.trim(), reference.trim(), notes.trim().ifBlank { null })
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
