/*
 * Collects DashboardViewModel's uiState and lays it out as one lazy list inside AppScaffold; the
 * private composables below only draw the values they are given. The screen talks back to the
 * ViewModel through four calls: checkAuthentication on each resume, refresh on pull,
 * retryAfterError from the banner, and onSessionExpiredHandled before leaving for login. Every
 * other tap goes straight to a caller callback, with application cards routed through onNavigate.
 */
package com.example.okoamkenya.ui.dashboard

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.agent.DashboardObserverDisposable
import com.example.okoamkenya.ui.loans.LoansScreenMessage
import com.example.okoamkenya.ui.loans.LoansTopBar
import com.example.okoamkenya.ui.loans.fmtCurrency
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * The borrower's home tab: greeting, overview (active loans, pending and approved applications),
 * profile completeness, whether a new loan can be applied for and why not, loan offers awaiting
 * consent, applications waiting for ID documents, the agent's pending reviews and the latest
 * application cards. The dashboard reloads its session check on every resume; pulling refreshes.
 *
 * Each card's destination goes to the callback that the caller wires to it: a consent
 * (ConsentScreen) to onNavigateToConsent(applicationId, consentToken), an active loan
 * (LoanDetailsScreen) to onNavigateToPaymentHistory(applicationId), and everything else to
 * onNavigateToApplicationDetails(applicationId). onNavigateToLoanOffers opens the loan offers list.
 */
@Composable
fun DashboardScreen(
    onNavigateToLoanProducts: () -> Unit,
    onNavigateToMyLoans: () -> Unit,
    onNavigateToMyApplications: () -> Unit,
    onNavigateToApplicationDetails: (String) -> Unit,
    onNavigateToDocumentUpload: (String) -> Unit,
    onNavigateToConsent: (String, String) -> Unit,
    onNavigateToPaymentHistory: (String) -> Unit,
    onNavigateToEditProfile: () -> Unit,
    onNavigateToNotifications: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onNavigateToWallet: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToLoanOffers: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: DashboardViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState by viewModel.uiState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on the owner, so a new owner gets a fresh observer. A newly added lifecycle observer
    // is brought up to the current state, so checkAuthentication also runs once on entry when the
    // screen is already resumed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.checkAuthentication()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect runs the returned result's dispose when lifecycleOwner changes or the
        // screen leaves composition; it is given both the owner and the observer.
        DashboardObserverDisposable(lifecycleOwner, observer)
    }

    // Runs again only when the flag changes; a true value is reported handled to the ViewModel
    // before the login callback, and a false value does nothing.
    LaunchedEffect(uiState.isSessionExpired) {
        if (uiState.isSessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }

    // Built on each recomposition and handed to every EnhancedApplicationCard, so the cards never
    // see the individual callbacks.
    val onNavigate: (NavigationDestination) -> Unit = { destination ->
        when (destination) {
            is NavigationDestination.ConsentScreen ->
                onNavigateToConsent(destination.applicationId, destination.consentToken)
            is NavigationDestination.LoanDetailsScreen -> onNavigateToPaymentHistory(destination.applicationId)
            is NavigationDestination.ApplicationDetailsScreen -> onNavigateToApplicationDetails(destination.applicationId)
        }
    }
    // The card list and the hiddenCount shown on the See-all card are rebuilt only when
    // recentApplications changes, not on every state update such as isRefreshing flipping.
    val appList = remember(uiState.recentApplications) { buildDashboardAppList(uiState.recentApplications) }

    // The greeting falls back to "Hello, there" when userName is blank or empty.
    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = {
            LoansTopBar("Hello, ${uiState.userName.ifBlank { "there" }}") {
                IconButton(onClick = onNavigateToNotifications) {
                    // The badge is drawn only for a positive count; with 3 unread it shows "3",
                    // and with 0 the bell has no badge.
                    BadgedBox(badge = {
                        if (uiState.unreadNotifications > 0) Badge { Text(uiState.unreadNotifications.toString()) }
                    }) { Icon(Icons.Filled.Notifications, contentDescription = "Notifications") }
                }
                IconButton(onClick = onNavigateToWallet) {
                    Icon(Icons.Filled.AccountBalanceWallet, contentDescription = "Wallet")
                }
                IconButton(onClick = onNavigateToSettings) {
                    Icon(Icons.Filled.Settings, contentDescription = "Settings")
                }
            }
        },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        if (uiState.isLoading) {
            // During the first load the whole body is LoansScreenMessage given null, so there is
            // no list and no pull-to-refresh yet; the screen's modifier is not applied here.
            LoansScreenMessage(null, Modifier.padding(paddingValues))
        } else SwipeRefresh(
            state = rememberSwipeRefreshState(uiState.isRefreshing),
            onRefresh = viewModel::refresh,
            modifier = modifier.fillMaxSize().padding(paddingValues)
        ) {
            // The pull spinner follows the ViewModel's isRefreshing and stays while that flag is
            // true. Items are spaced 12dp inside 16dp padding.
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // With an error, the banner comes first and the rest of the list still shows
                // beneath it.
                uiState.errorState?.let { error ->
                    item { ErrorBanner(error, viewModel::retryAfterError) }
                }
                item {
                    Overview(uiState, onNavigateToMyLoans, onNavigateToMyApplications)
                }
                // Shown only for an incomplete profile. missingProfileFields is joined with ", ",
                // so two fields a and b read "Missing: a, b", and an empty list reads "Missing: ".
                if (!uiState.isProfileComplete) item {
                    Notice(
                        "Your profile is ${uiState.profileCompletionPercentage}% complete",
                        "Missing: ${uiState.missingProfileFields.joinToString()}",
                        "Complete Profile", onNavigateToEditProfile
                    )
                }
                // Always shown. canApply picks the title and button label, but both buttons open
                // loan products; Notice leaves out the second line when canApplyReason is null.
                item {
                    Notice(
                        if (uiState.canApply) "You can apply for a loan" else "You can't apply for a new loan yet",
                        uiState.canApplyReason,
                        if (uiState.canApply) "Apply for a Loan" else "Browse Loan Products", onNavigateToLoanProducts
                    )
                }
                // Shown only while hasPendingMatchingConsents is true; the count comes from
                // pendingMatchingConsentCount, a separate field.
                if (uiState.hasPendingMatchingConsents) item {
                    Notice(
                        "You have ${uiState.pendingMatchingConsentCount} loan offer(s) awaiting your response", null,
                        "View Loan Offers", onNavigateToLoanOffers
                    )
                }
                // One notice per application missing documents. The "docs-" prefix keeps these
                // keys apart from the application cards keyed by bare id, since LazyColumn
                // requires every key in the list to be unique.
                items(uiState.applicationsMissingUserDocuments, key = { "docs-${it.id}" }) { application ->
                    Notice(
                        "Upload your ID documents", "Application ${application.applicationNumber} needs your national ID",
                        "Upload Documents"
                    ) { onNavigateToDocumentUpload(application.id) }
                }
                // Agents with at least one pending review get a notice; its null action label
                // means no button, so the empty action is never called.
                if (uiState.isAgent && uiState.pendingAgentReviews > 0) item {
                    Notice("${uiState.pendingAgentReviews} application(s) awaiting your review", null, null) {}
                }
                item {
                    Text("Recent Applications", style = MaterialTheme.typography.titleMedium, color = OkoaMkenyaTheme.colors.textPrimary)
                }
                // The empty message and the See-all card exclude each other, both decided by
                // appList.items.
                if (appList.items.isEmpty()) item {
                    Text("You have no loan applications yet.", color = OkoaMkenyaTheme.colors.textSecondary)
                }
                items(appList.items, key = { it.id }) { application ->
                    EnhancedApplicationCard(application, onNavigate)
                }
                // hiddenCount goes to the See-all card, which opens My Applications.
                if (appList.items.isNotEmpty()) item {
                    SeeAllApplicationsCard(appList.hiddenCount, onNavigateToMyApplications)
                }
            }
        }
    }
}

@Composable
private fun Overview(uiState: DashboardUiState, onMyLoans: () -> Unit, onMyApplications: () -> Unit) {
    // Three cards of equal width through weight(1f); Active loans opens My Loans, and the two
    // count cards open My Applications.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Stat("Active loans", uiState.activeLoans.toString(), uiState.activeLoansAmount.fmtCurrency(), Modifier.weight(1f), onMyLoans)
        Stat("Pending", uiState.pendingApplications.toString(), "applications", Modifier.weight(1f), onMyApplications)
        Stat("Approved", uiState.approvedApplications.toString(), "applications", Modifier.weight(1f), onMyApplications)
    }
}

@Composable
private fun Stat(label: String, value: String, detail: String, modifier: Modifier, onClick: () -> Unit) {
    // clickable is chained onto the caller's modifier, so the weight from Overview and the click
    // both apply to the card.
    Card(
        modifier = modifier.clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.cardBackground)
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = OkoaMkenyaTheme.colors.textSecondary)
            Text(value, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold), color = OkoaMkenyaTheme.colors.primary)
            Text(detail, style = MaterialTheme.typography.bodySmall, color = OkoaMkenyaTheme.colors.textSecondary)
        }
    }
}

/**
 * A card with a title, an optional line under it and an optional action button.
 */
@Composable
private fun Notice(title: String, text: String?, actionLabel: String?, onAction: () -> Unit) {
    // A null text leaves out the second line and a null actionLabel leaves out the button, so
    // onAction is then unused.
    Card(colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.cardBackground)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = OkoaMkenyaTheme.colors.textPrimary)
            text?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = OkoaMkenyaTheme.colors.textSecondary) }
            if (actionLabel != null) OutlinedButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}

@Composable
private fun ErrorBanner(error: DashboardErrorState, onRetry: () -> Unit) {
    // Each error kind gives a message and whether Retry is offered: Generic carries both, Offline
    // always allows retry, and SessionExpired never does.
    val (message, canRetry) = when (error) {
        is DashboardErrorState.Generic -> error.message to error.canRetry
        DashboardErrorState.Offline -> "You appear to be offline. Check your connection." to true
        DashboardErrorState.SessionExpired -> "Your session has expired. Please sign in again." to false
    }
    Card(colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.errorLight)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the message take the spare width, keeping Retry at the row's end.
            Text(message, Modifier.weight(1f), color = OkoaMkenyaTheme.colors.error)
            if (canRetry) TextButton(onClick = onRetry) { Text("Retry") }
        }
    }
}
