/*
 * Shows the referred users' applications that still await the agent's review, read from the
 * ViewModel's state. The list comes from pendingApplications as referral and application pairs,
 * and the summary line from referrals and pendingCount. A resume observer checks the session and
 * reloads the list. Two keyed effects turn the expired-session flag and an error message into a
 * navigation and a snackbar, and each one reports back to the ViewModel. The body then chooses
 * between a spinner, an empty message and the list.
 */
package com.example.okoamkenya.ui.agent.reviews

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.agent.AgentCard
import com.example.okoamkenya.ui.agent.referrals.EmptyState
import com.example.okoamkenya.ui.loans.fmtCurrency
import com.example.okoamkenya.ui.profile.ProfileTopBar
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * The referred users' applications that wait for the agent's review. Opening one hands the
 * referred user's id and the application's id to onViewDetails. The list reloads on every resume,
 * so a submitted review drops out on return; the session is checked there too, and an expired one
 * calls onNavigateToLogin, which leads to login.
 */
@Composable
fun AgentApplicationReviewsScreen(
    upPress: () -> Unit,
    onViewDetails: (String, String) -> Unit,
    onNavigateToLogin: () -> Unit,
    viewModel: AgentApplicationReviewsViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState = viewModel.uiState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()
    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(lifecycleOwner) {
        // The observer reads uiState.value when the event arrives, not when it was created, so it
        // sees the current loading flag.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.checkAuthentication()
                // A resume also arrives when the observer is first added to a resumed lifecycle.
                // Skipping the reload while isLoading is true keeps that event from starting a
                // second load on top of the first.
                if (!uiState.value.isLoading) viewModel.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect's disposal result, built from the same owner and observer.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Runs only when the flag changes, so it navigates once per expiry.
    LaunchedEffect(uiState.value.sessionExpired) {
        if (uiState.value.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }

    LaunchedEffect(uiState.value.errorMessage) {
        uiState.value.errorMessage?.let {
            // Suspends until the snackbar closes, and only then is the message cleared. A newer
            // message cancels and replaces it.
            scaffoldState.snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { ProfileTopBar("Review Applications", upPress) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        SwipeRefresh(
            state = rememberSwipeRefreshState(isRefreshing = uiState.value.isRefreshing),
            onRefresh = viewModel::refresh,
            modifier = Modifier.padding(paddingValues)
        ) {
            // The order of the branches matters. The spinner takes priority, and the empty message
            // shows only when loading is over.
            when {
                uiState.value.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = OkoaMkenyaTheme.colors.primary)
                }
                uiState.value.pendingApplications.isEmpty() -> EmptyState("No applications are waiting for your review")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item {
                        // Two referrals with 2 and 3 applications and 1 pending give "1 pending of
                        // 5 applications from 2 referrals".
                        Text(
                            "${uiState.value.pendingCount} pending of ${uiState.value.referrals.sumOf { it.applications.size }} applications " +
                                "from ${uiState.value.referrals.size} referrals",
                            style = MaterialTheme.typography.titleSmall,
                            color = OkoaMkenyaTheme.colors.textSecondary
                        )
                    }
                    // Each entry is destructured into its referral and application. A tap passes
                    // the referral's userId first and the application id second, the order
                    // onViewDetails takes.
                    items(uiState.value.pendingApplications) { (referral, application) ->
                        AgentCard(Modifier.clickable { onViewDetails(referral.userId, application.id) }) {
                            Text(referral.user?.fullName ?: "Referred user", fontWeight = FontWeight.Bold, color = OkoaMkenyaTheme.colors.textPrimary)
                            // The application number and the amount formatted by fmtCurrency are
                            // separated by a dot with two spaces on each side.
                            Text("${application.applicationNumber}  ·  ${application.requestedAmount.fmtCurrency()}", color = OkoaMkenyaTheme.colors.textPrimary)
                            // A missing product name falls back to "Loan".
                            Text(
                                "${application.loanProduct?.name ?: "Loan"}  ·  ${application.statusText}",
                                color = OkoaMkenyaTheme.colors.textSecondary
                            )
                        }
                    }
                }
            }
        }
    }
}
