/*
 * Shows the signed-in user's loan applications as a list of cards, driven by the state flow of
 * MyApplicationsViewModel. MyApplicationsScreen picks one of three views: a first-load message, a
 * retry message, or a list that can be pulled to refresh. Taps on a card go back out through
 * onViewApplicationDetails with that application's id. Two effects react to the state: one clears
 * the session-expired flag before it navigates, and the other shows an error as a snackbar only
 * when a list is already on screen, then clears it. ApplicationItem draws one card from a
 * LoanApplication.
 */
package com.example.okoamkenya.ui.loans.applications

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import com.example.okoamkenya.ui.loans.LoansScreenMessage
import com.example.okoamkenya.ui.loans.LoansTopBar
import com.example.okoamkenya.ui.loans.fmtCurrency
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import unnamed.AppScaffold
import unnamed.LoanApplication
import unnamed.amountLabel
import unnamed.displayAmount
import unnamed.rememberAppScaffoldState

/**
 * Every application of the signed-in user, newest first as the server sends them, each with its
 * product, number, amount and status. Tapping one opens its details. A load failure with nothing
 * to show offers a retry; with a list on screen it shows as a snackbar. An expired session calls
 * onNavigateToLogin, which leads to login.
 */
@Composable
fun MyApplicationsScreen(
    upPress: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onViewApplicationDetails: (String) -> Unit,
    viewModel: MyApplicationsViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // collectAsState recomposes the screen each time the view model emits a new state.
    val uiState by viewModel.uiState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()

    // Keyed on the flag, so this runs when the flag changes. It resets the flag before navigating,
    // so a later recomposition or a return to this screen with the same state does not send the
    // user to login a second time.
    LaunchedEffect(uiState.sessionExpired) {
        if (uiState.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }

    // Keyed on both the error and the list's emptiness. An error that comes while the list is
    // empty is left to the retry message. If the list then fills while the error is still set,
    // this runs again and shows the error as a snackbar. showSnackbar suspends until the snackbar
    // is dismissed or times out, and only then is the error cleared, so the same message is not
    // shown twice.
    LaunchedEffect(uiState.error, uiState.applications.isEmpty()) {
        val error = uiState.error
        if (error != null && uiState.applications.isNotEmpty()) {
            scaffoldState.snackbarHostState.showSnackbar(error)
            viewModel.clearError()
        }
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { LoansTopBar("My Applications", upPress) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        val error = uiState.error
        // The first matching branch wins. When the list is empty, loading takes precedence over an
        // error. For example, an empty list with isLoading false and error "Timeout" shows the
        // retry message, which calls loadApplications.
        when {
            uiState.applications.isEmpty() && uiState.isLoading -> LoansScreenMessage(null, Modifier.padding(paddingValues))
            uiState.applications.isEmpty() && error != null -> LoansScreenMessage(
                error, Modifier.padding(paddingValues), "Retry", viewModel::loadApplications
            )
            else -> SwipeRefresh(
                state = rememberSwipeRefreshState(uiState.isRefreshing),
                onRefresh = viewModel::refresh,
                modifier = Modifier.fillMaxSize().padding(paddingValues)
            ) {
                // An empty list with no error and no load in progress still sits inside
                // SwipeRefresh, so the user can pull to refresh from the empty state.
                if (uiState.applications.isEmpty()) {
                    LoansScreenMessage("You have no loan applications yet.")
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Keying by id keeps each row's identity across refreshes; LazyColumn
                        // rejects duplicate keys, so ids must be unique in the list.
                        items(uiState.applications, key = { it.id }) { application ->
                            ApplicationItem(application) { onViewApplicationDetails(application.id) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ApplicationItem(application: LoanApplication, onClick: () -> Unit) {
    // The whole card is the tap target and calls onClick.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.cardBackground)
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the status pill does not need, so the
            // pill keeps its natural size at the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // An application with no loan product falls back to a generic title.
                Text(
                    application.loanProduct?.name ?: "Loan Application",
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    color = OkoaMkenyaTheme.colors.textPrimary
                )
                // take(10) keeps the first ten characters of createdAt, so an ISO timestamp
                // "YYYY-MM-DDThh:mm:ss" shows as "YYYY-MM-DD"; a shorter string shows whole.
                Text(
                    "${application.applicationNumber} · ${application.createdAt.take(10)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = OkoaMkenyaTheme.colors.textSecondary
                )
                Text(
                    "${application.amountLabel}: ${application.displayAmount.fmtCurrency()}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = OkoaMkenyaTheme.colors.textPrimary
                )
            }
            // RoundedCornerShape(50) rounds the corners by 50 percent, which gives a pill. The
            // pill's background is the status colour at 12% alpha, behind text in the full status
            // colour.
            Surface(shape = RoundedCornerShape(50), color = application.statusColor.copy(alpha = 0.12f)) {
                Text(
                    application.statusText,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = application.statusColor
                )
            }
        }
    }
}
