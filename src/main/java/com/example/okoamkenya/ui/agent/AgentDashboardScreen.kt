package com.example.okoamkenya.ui.agent

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.profile.ProfileTopBar
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * The agent's dashboard: profile and referral code, metrics that lead to referrals, commissions and
 * pending reviews, and the latest referrals. Pull to refresh; the session is checked again on every
 * resume and an expired one calls onNavigateToLogin, which leads to login. The agent dashboard has no
 * agent-management entry, so onNavigateToManageAgents is accepted but not used.
 */
@Composable
fun AgentDashboardScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToCommission: () -> Unit,
    onNavigateToReferrals: () -> Unit,
    onNavigateToAgentReviewApplications: () -> Unit,
    onNavigateToManageAgents: () -> Unit,
    viewModel: AgentDashboardViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState = viewModel.uiState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()
    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.checkAuthentication()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        DashboardObserverDisposable(lifecycleOwner, observer)
    }

    LaunchedEffect(uiState.value.sessionExpired) {
        if (uiState.value.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }

    LaunchedEffect(uiState.value.error) {
        uiState.value.error?.let {
            scaffoldState.snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { ProfileTopBar("Agent Dashboard") },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        SwipeRefresh(
            state = rememberSwipeRefreshState(isRefreshing = uiState.value.isRefreshing),
            onRefresh = viewModel::refresh,
            modifier = Modifier.padding(paddingValues)
        ) {
            AgentDashboardContent(
                uiState = uiState,
                onNavigateToReferrals = onNavigateToReferrals,
                onNavigateToCommissions = onNavigateToCommission,
                onNavigateToPendingReviews = onNavigateToAgentReviewApplications
            )
        }
    }
}
