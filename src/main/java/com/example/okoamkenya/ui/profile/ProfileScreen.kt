package com.example.okoamkenya.ui.profile

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * Profile tab: header with completion, role menus and logout. The profile reloads on every resume,
 * so edits show on return. An expired session and a finished logout both end in onSignOut.
 *
 * onNavigateToAgentCommission opens the agent's commissions ("Commission Tracking") and
 * onNavigateToAdminCommission the admin's ("Commissions").
 * There is no create-agent item: onNavigateToCreateAgent is accepted but not used.
 */
@Composable
fun ProfileScreen(
    onNavigateToEditProfile: () -> Unit,
    onSignOut: () -> Unit,
    onNavigateToManageProducts: () -> Unit,
    onNavigateToAgentDashboard: () -> Unit,
    onNavigateToReferral: () -> Unit,
    onNavigateToAgentCommission: () -> Unit,
    onNavigateToAgents: () -> Unit,
    onNavigateToAdminCommission: () -> Unit,
    onNavigateToAgentReviewApplications: () -> Unit,
    modifier: Modifier = Modifier,
    onNavigateToCreateAgent: () -> Unit,
    onNavigateToAdminApplications: () -> Unit,
    onNavigateToNotifications: () -> Unit,
    onNavigateToChangePassword: () -> Unit,
    onNavigateToSecurity: () -> Unit,
    onNavigateToAbout: () -> Unit,
    onNavigateToHelp: () -> Unit,
    viewModel: ProfileViewModel = viewModel(factory = AppViewModelProvider.Factory),
    logoutViewModel: LogoutViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState = viewModel.uiState.collectAsState()
    val logoutState by logoutViewModel.uiState.collectAsState()
    val showLogoutDialog = remember { mutableStateOf(false) }
    val scaffoldState = rememberAppScaffoldState()
    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshProfile()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    LaunchedEffect(uiState.value.sessionExpired) {
        if (uiState.value.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onSignOut()
        }
    }

    LaunchedEffect(logoutState.isLoggedOut) {
        if (logoutState.isLoggedOut) {
            logoutViewModel.onLogoutHandled()
            onSignOut()
        }
    }

    LaunchedEffect(uiState.value.error) {
        uiState.value.error?.let {
            scaffoldState.snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            title = { Text("Log out?") },
            text = { Text("You will need to sign in again to use the app.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLogoutDialog.value = false
                        logoutViewModel.logout()
                    },
                    enabled = !logoutState.isLoggingOut
                ) { Text("Yes, log out") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog.value = false }) { Text("Cancel") }
            }
        )
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { ProfileTopBar("My Profile") },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        RefreshableProfileContent(
            paddingValues = paddingValues,
            viewModel = viewModel,
            uiState = uiState,
            modifier = modifier,
            onNavigateToEditProfile = onNavigateToEditProfile,
            user = uiState.value.user,
            onNavigateToAdminPanel = onNavigateToManageProducts,
            onNavigateToAdminApplications = onNavigateToAdminApplications,
            onNavigateToAdminAgent = onNavigateToAgents,
            onNavigateToAdminCommission = onNavigateToAdminCommission,
            onNavigateToAgentDashboardPanel = onNavigateToAgentDashboard,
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
