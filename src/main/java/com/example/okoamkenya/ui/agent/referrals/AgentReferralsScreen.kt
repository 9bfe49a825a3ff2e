/*
 * Hosts the referral list in the app scaffold and runs the session check on every resume. Two
 * one-off values in the ViewModel's state, the expired-session flag and an error message, become a
 * login navigation and a snackbar. The list itself is drawn by AgentReferralsScreenContent, which
 * gets the same ViewModel and state.
 */
package com.example.okoamkenya.ui.agent.referrals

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
 * The agent's referrals, searched by name, phone or email and filtered by status on the server.
 * Pull to refresh; an expired session calls onNavigateToLogin, which leads to login. A referral's
 * id goes to onNavigateToDetails.
 */
@Composable
fun AgentReferralsScreen(
    upPress: () -> Unit,
    onNavigateToDetails: (String) -> Unit,
    onNavigateToLogin: () -> Unit,
    viewModel: AgentReferralsViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState = viewModel.uiState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()
    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(lifecycleOwner) {
        // A resume is also delivered when the observer is first added to a lifecycle that is
        // already resumed. So the session is checked on entry as well as on every return.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.checkAuthentication()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The last expression is the effect's disposal result, built from the same owner and
        // observer.
        AgentReferralsObserverDisposable(lifecycleOwner, observer)
    }

    // Keyed on the flag, so the block runs only when the flag changes. A flag that stays true does
    // not navigate twice.
    LaunchedEffect(uiState.value.sessionExpired) {
        if (uiState.value.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }

    LaunchedEffect(uiState.value.error) {
        uiState.value.error?.let {
            // showSnackbar suspends until the snackbar closes, so clearError runs only afterwards.
            // A new message restarts the effect and cancels the snackbar on screen.
            scaffoldState.snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { ProfileTopBar("My Referrals", upPress) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        SwipeRefresh(
            state = rememberSwipeRefreshState(isRefreshing = uiState.value.isRefreshing),
            onRefresh = viewModel::refresh,
            modifier = Modifier.padding(paddingValues)
        ) {
            AgentReferralsScreenContent(
                modifier = Modifier,
                viewModel = viewModel,
                uiState = uiState,
                onNavigateToReferralDetails = onNavigateToDetails
            )
        }
    }
}
