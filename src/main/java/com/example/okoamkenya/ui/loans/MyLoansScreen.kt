/*
 * Lists the borrower's loans from MyLoansViewModel as cards, with loading, error and empty states
 * checked in that order. The screen only reads uiState and forwards taps. Retry and refresh go to
 * the ViewModel, while card and pay taps go to the navigation callbacks with the loan's id.
 * Session expiry is acknowledged before onNavigateToLogin runs, and each snackbar message is shown
 * once and then cleared. For active loans, the urgency shown by ActiveLoanCardContent (overdue,
 * due within three days, or normal) is worked out here from the loan's fields.
 */
package com.example.okoamkenya.ui.loans

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.model.loans.Loan
import com.example.okoamkenya.model.loans.LoanStatus
import com.example.okoamkenya.ui.profile.ProfileTopBar
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * The borrower's loans. An active loan shows its next payment (ActiveLoanCardContent); a card
 * opens the loan's payments through onNavigateToLoanDetails, its pay button the payment screen
 * through onNavigateToLoanPayment. An expired session leads to onNavigateToLogin.
 */
@Composable
fun MyLoansScreen(
    onNavigateToLoanDetails: (String) -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onNavigateToLoanPayment: (String) -> Unit,
    viewModel: MyLoansViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState by viewModel.uiState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()

    // Keyed on the flag, so navigation happens when it turns true. Once the flag goes back to
    // false, the restarted effect does nothing.
    LaunchedEffect(uiState.sessionExpired) {
        if (uiState.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }
    // The message is cleared only after showSnackbar returns, once the snackbar has gone. A
    // different message arriving meanwhile restarts the effect with that message.
    LaunchedEffect(uiState.snackbar) {
        uiState.snackbar?.let {
            scaffoldState.snackbarHostState.showSnackbar(it)
            viewModel.clearSnackbar()
        }
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { ProfileTopBar("My Loans", onNavigateBack) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val error = uiState.error
            // isLoading is checked before error, so an error from an earlier attempt stays hidden
            // while a retry loads. Loans are listed only when there is no error.
            when {
                uiState.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                error != null -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This when has no else branch, so every MyLoansError case must have text
                    // here.
                    Text(
                        when (error) {
                            is MyLoansError.Generic -> error.message
                            MyLoansError.Offline -> "You appear to be offline. Check your connection."
                            MyLoansError.SessionExpired -> "Your session has expired. Please log in again."
                        },
                        color = OkoaMkenyaTheme.colors.error
                    )
                    TextButton(onClick = viewModel::retryLoad) { Text("Retry") }
                }
                // An empty result shows only this text. It has no refresh button, because the
                // refresh row is an item inside the list.
                uiState.loans.isEmpty() -> Text(
                    "You have no loans yet",
                    Modifier.align(Alignment.Center),
                    color = OkoaMkenyaTheme.colors.textSecondary
                )
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The count and refresh button are the list's first item, so they scroll away
                    // with it. Refresh is disabled while isRefreshing is true.
                    item {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("${uiState.loans.size} loan(s)", Modifier.weight(1f), color = OkoaMkenyaTheme.colors.textSecondary)
                            IconButton(onClick = viewModel::refresh, enabled = !uiState.isRefreshing) {
                                Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                            }
                        }
                    }
                    // Cards are keyed by loan id, so each card's composition follows its loan when
                    // the list changes order or contents.
                    items(uiState.loans, key = { it.id }) { loan ->
                        LoanCard(loan, { onNavigateToLoanPayment(loan.id) }) { onNavigateToLoanDetails(loan.id) }
                    }
                }
            }
        }
    }
}

/**
 * Tapping anywhere on the card opens the loan. onPay is passed only to ActiveLoanCardContent, so
 * only active loans offer payment from this card.
 */
@Composable
private fun LoanCard(loan: Loan, onPay: () -> Unit, onOpen: () -> Unit) {
    val colors = OkoaMkenyaTheme.colors
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(loan.loanProduct?.name ?: "Loan", fontWeight = FontWeight.Bold, color = colors.textPrimary)
                // Only ACTIVE uses the success colour; every other status uses the secondary text
                // colour.
                Text(loan.statusText, color = if (loan.status == LoanStatus.ACTIVE) colors.success else colors.textSecondary)
            }
            Text("Loan #${loan.loanNumber}", style = MaterialTheme.typography.bodySmall, color = colors.textSecondary)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Column {
                    Text("Borrowed", style = MaterialTheme.typography.bodySmall, color = colors.textSecondary)
                    Text(loan.principal.fmtCurrency(), color = colors.textPrimary)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("Balance", style = MaterialTheme.typography.bodySmall, color = colors.textSecondary)
                    Text(loan.currentBalance.fmtCurrency(), fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
                }
            }
            // progressPercentage is on a 0–100 scale and is divided to the 0–1 range the indicator
            // takes. It is then clamped, so values above 100 show a full bar and negative ones an
            // empty bar.
            LinearProgressIndicator(
                progress = { (loan.progressPercentage / 100).toFloat().coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth()
            )
        }
        if (loan.status == LoanStatus.ACTIVE) {
            HorizontalDivider(color = colors.divider)
            // An unreadable date gives 0 days, and a loan that is not overdue is then treated as
            // due soon.
            val days = daysUntil(loan.nextPaymentDate)
            // Either signal is enough: the isOverdue flag, or a positive daysOverdue.
            val overdue = loan.isOverdue || loan.daysOverdue > 0
            // Due soon covers today through three days ahead. For example, days = 3 is due soon
            // and 4 is not. A past date (negative days) without either overdue signal is neither
            // overdue nor due soon.
            val dueSoon = !overdue && days in 0..3
            ActiveLoanCardContent(
                loan = loan,
                daysUntil = days,
                isDueSoon = dueSoon,
                isOverdue = overdue,
                urgencyColor = when {
                    // The two flags cannot both be true, because dueSoon already requires
                    // !overdue. The order of these branches is therefore only a matter of style.
                    overdue -> colors.error
                    dueSoon -> colors.warning
                    else -> colors.primary
                },
                onMakePayment = onPay
            )
        }
    }
}
