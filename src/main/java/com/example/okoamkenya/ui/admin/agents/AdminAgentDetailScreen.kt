package com.example.okoamkenya.ui.admin.agents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.model.referrals.AgentProfile
import com.example.okoamkenya.ui.loans.fmtCurrency
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * One agent's profile, referral figures and commissions, with the admin's actions in the top bar
 * (verify while pending; the rest through AdminAgentActionsDialog). The agent id comes from the
 * route's "agentId" argument through the view model. After an action the result shows in a
 * snackbar and the profile reloads.
 */
@Composable
fun AdminAgentDetailScreen(
    upPress: () -> Unit,
    onNavigateToLogin: () -> Unit,
    viewModel: AdminAgentDetailViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val state = viewModel.uiState.collectAsState()
    val uiState = state.value
    val scaffoldState = rememberAppScaffoldState()
    val showVerifyDialog = remember { mutableStateOf(false) }
    val topBarActions = remember(viewModel, state) { AdminAgentTopBarActions(viewModel, state, showVerifyDialog) }

    LaunchedEffect(uiState.sessionExpired) {
        if (uiState.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }

    LaunchedEffect(uiState.verificationSuccess) {
        if (uiState.verificationSuccess) {
            scaffoldState.snackbarHostState.showSnackbar("Agent verified successfully")
            viewModel.onVerificationSuccessHandled()
        }
    }

    LaunchedEffect(uiState.actionSuccess, uiState.successMessage) {
        showActionResult(viewModel, state, scaffoldState)
    }

    LaunchedEffect(uiState.errorMessage) {
        uiState.errorMessage?.let {
            scaffoldState.snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    if (showVerifyDialog.value) {
        AlertDialog(
            onDismissRequest = { showVerifyDialog.value = false },
            title = { Text("Verify Agent") },
            text = { Text("Verify this agent? Their referral code becomes usable at once.") },
            confirmButton = {
                TextButton(onClick = {
                    showVerifyDialog.value = false
                    viewModel.verifyAgent()
                }) { Text("Verify") }
            },
            dismissButton = { TextButton(onClick = { showVerifyDialog.value = false }) { Text("Cancel") } }
        )
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { AdminTopBar("Agent Details", upPress, topBarActions.Actions()) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        val profile = uiState.profile
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            when {
                uiState.isLoading -> CircularProgressIndicator()
                profile == null -> Text("Agent not found", color = OkoaMkenyaTheme.colors.textSecondary)
                else -> AgentDetails(profile, uiState.isActionInProgress || uiState.isVerifying)
            }
        }
    }
}

@Composable
private fun AgentDetails(profile: AgentProfile, busy: Boolean) {
    Text(profile.user.fullName, fontWeight = FontWeight.Bold, color = OkoaMkenyaTheme.colors.textPrimary)
    Text("Status: ${statusLabel(profile.status)}", color = OkoaMkenyaTheme.colors.brand)
    if (busy) CircularProgressIndicator()
    DetailCard(
        "Profile",
        "Referral code" to profile.referralCode,
        "Email" to profile.user.email,
        "Phone" to (profile.user.phoneNumber ?: "-"),
        "Business" to (profile.businessName ?: "-"),
        "Location" to listOfNotNull(profile.town, profile.county).joinToString(", ").ifEmpty { "-" },
        "Payment" to listOfNotNull(profile.paymentMethod, profile.mpesaNumber ?: profile.accountNumber).joinToString(" ").ifEmpty { "-" }
    )
    DetailCard(
        "Terms and referrals",
        "Commission rate" to "${profile.commissionRate}%",
        "Minimum repayment" to "${profile.minimumRepaymentPercentage}%",
        "Referrals" to "${profile.totalReferrals} (${profile.activeReferrals} active)",
        "Approved loans" to profile.approvedLoans.toString()
    )
    DetailCard(
        "Commissions",
        "Earned" to profile.totalCommissionEarned.fmtCurrency(),
        "Paid" to profile.totalCommissionPaid.fmtCurrency(),
        "Pending" to profile.pendingCommission.fmtCurrency(),
        "Balance" to profile.commissionBalance.fmtCurrency()
    )
}

@Composable
private fun DetailCard(title: String, vararg rows: Pair<String, String>) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.cardBackground)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.Bold, color = OkoaMkenyaTheme.colors.textPrimary)
            rows.forEach { (label, value) ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(label, color = OkoaMkenyaTheme.colors.textSecondary)
                    Text(value, color = OkoaMkenyaTheme.colors.textPrimary)
                }
            }
        }
    }
}
