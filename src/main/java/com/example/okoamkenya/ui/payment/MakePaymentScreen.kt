package com.example.okoamkenya.ui.payment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.components.AppTextField
import com.example.okoamkenya.ui.components.LoadingButton
import com.example.okoamkenya.ui.loans.fmtCurrency
import com.example.okoamkenya.ui.profile.ProfileTopBar
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.launch
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * Pays a loan by M-Pesa: amount and phone number (prefilled from the loan's borrower), then the
 * schedule and past payments. A refused payment shows the server's reason; a completed one shows
 * a snackbar and reloads the loan. An expired session calls onNavigateToLogin.
 */
@Composable
fun MakePaymentScreen(
    upPress: () -> Unit,
    onNavigateToLogin: () -> Unit,
    viewModel: PaymentViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState by viewModel.uiState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()

    LaunchedEffect(uiState.isSessionExpired) {
        if (uiState.isSessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }
    val scope = rememberCoroutineScope()
    // The flag is cleared before the snackbar shows, so a payment made while it shows is seen too.
    LaunchedEffect(uiState.paymentSuccess) {
        if (uiState.paymentSuccess) {
            viewModel.clearPaymentSuccess()
            viewModel.updatePaymentAmount("")
            viewModel.loadLoanDetails()
            scope.launch { scaffoldState.snackbarHostState.showSnackbar("Payment received") }
        }
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { ProfileTopBar("Make Payment", upPress) },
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
            val loan = uiState.loanDetail
            if (loan != null) {
                LoanSummaryCard(loan)
                loan.nextPaymentBreakdown?.let {
                    Text("Next instalment: ${it.totalAmount.fmtCurrency()}", color = OkoaMkenyaTheme.colors.textSecondary)
                }
            }
            AppTextField(
                value = uiState.paymentAmount,
                onValueChange = viewModel::updatePaymentAmount,
                label = "Amount (KES)",
                placeholder = "Enter the amount to pay",
                leadingIcon = Icons.Default.AttachMoney,
                isPassword = false,
                isError = false,
                errorMessage = null,
                modifier = Modifier.fillMaxWidth()
            )
            AppTextField(
                value = uiState.phoneNumber,
                onValueChange = viewModel::updatePhoneNumber,
                label = "M-Pesa Phone Number",
                placeholder = "07XXXXXXXX",
                leadingIcon = Icons.Default.Phone,
                isPassword = false,
                isError = false,
                errorMessage = null,
                modifier = Modifier.fillMaxWidth(),
                imeAction = ImeAction.Done
            )
            uiState.error?.let { Text(it, color = OkoaMkenyaTheme.colors.error) }
            LoadingButton(
                text = "Pay Now",
                isLoading = uiState.isProcessingPayment,
                enabled = loan != null && (uiState.paymentAmount.toDoubleOrNull() ?: 0.0) > 0,
                onClick = viewModel::initiatePayment
            )
            PaymentHistoryScreen(upPress, onNavigateToLogin, true, viewModel)
        }
    }
}
