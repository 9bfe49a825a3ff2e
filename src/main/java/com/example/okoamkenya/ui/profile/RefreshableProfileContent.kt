/*
 * Wraps the profile content in an Accompanist SwipeRefresh so that pulling down reruns the view
 * model's authentication check and profile load. The swipe indicator is driven by the isRefreshing
 * flag in uiState. The current state value, the user, every navigation callback and the shared
 * logout-dialog flag are passed unchanged to ProfileScreenContent.
 */
package com.example.okoamkenya.ui.profile

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import com.example.okoamkenya.model.auth.User
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState

/**
 * Reading uiState.value during composition subscribes this function to the State, so each new
 * ProfileUiState recomposes it with fresh values.
 */
@Composable
internal fun RefreshableProfileContent(
    paddingValues: PaddingValues,
    viewModel: ProfileViewModel, uiState: State<ProfileUiState>, modifier: Modifier,
    onNavigateToEditProfile: () -> Unit, user: User?, onNavigateToAdminPanel: () -> Unit,
    onNavigateToAdminApplications: () -> Unit, onNavigateToAdminAgent: () -> Unit,
    onNavigateToAdminCommission: () -> Unit, onNavigateToAgentDashboardPanel: () -> Unit,
    onNavigateToReferral: () -> Unit, onNavigateToAgentReviewApplications: () -> Unit,
    onNavigateToAgentCommission: () -> Unit, onNavigateToChangePassword: () -> Unit,
    onNavigateToSecurity: () -> Unit, onNavigateToNotifications: () -> Unit,
    onNavigateToHelp: () -> Unit, onNavigateToAbout: () -> Unit,
    showLogoutDialog: MutableState<Boolean>
) {
    // Create pull refresh state
    val pullRefreshState = rememberSwipeRefreshState(isRefreshing = uiState.value.isRefreshing)
    // Keyed on viewModel, the lambda keeps the same instance across recompositions and is rebuilt
    // only when a different view model is passed in.
    val refresh = remember(viewModel) { { viewModel.refreshProfile() } }

    // Use Accompanist's SwipeRefresh
    SwipeRefresh(
        state = pullRefreshState,
        onRefresh = refresh,
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
    ) {
        // The scaffold padding and full size are applied to SwipeRefresh, while the caller's
        // modifier goes to the inner content. The user is passed separately from the uiState
        // snapshot.
        ProfileScreenContent(
            modifier = modifier,
            uiState = uiState.value,
            onNavigateToEditProfile = onNavigateToEditProfile,
            user = user,
            onNavigateToAdminPanel = onNavigateToAdminPanel,
            onNavigateToAdminApplications = onNavigateToAdminApplications,
            onNavigateToAdminAgent = onNavigateToAdminAgent,
            onNavigateToAdminCommission = onNavigateToAdminCommission,
            onNavigateToAgentDashboardPanel = onNavigateToAgentDashboardPanel,
            onNavigateToReferral = onNavigateToReferral,
            onNavigateToAgentReviewApplications = onNavigateToAgentReviewApplications,
            onNavigateToAgentCommission = onNavigateToAgentCommission,
            onNavigateToChangePassword = onNavigateToChangePassword,
            onNavigateToSecurity = onNavigateToSecurity,
            onNavigateToNotifications = onNavigateToNotifications,
            onNavigateToHelp = onNavigateToHelp,
            onNavigateToAbout = onNavigateToAbout,
            showLogoutDialog = showLogoutDialog
        )
    }
}
