/*
 * Lists the loan offers held by LoanConsentViewModel that still wait for an answer, and sends each
 * answer back to it with the offer's consent token. The screen collects four flows: the general UI
 * state, the pending list, the offer chosen for full terms, and the latest success message. Local
 * state records which offer's decline dialog or extension dialog is open. The dialogs and the
 * terms popup are drawn after the scaffold, so they appear over it. ConsentCard, ConsentTerms and
 * Term draw one offer, its cost breakdown, and a single label and value row.
 */
package com.example.okoamkenya.ui.loans.notifications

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
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.model.loans.applications.ApprovalNotification
import com.example.okoamkenya.ui.components.AppTextField
import com.example.okoamkenya.ui.components.ErrorDialog
import com.example.okoamkenya.ui.loans.fmtCurrency
import com.example.okoamkenya.ui.loans.fmtDate
import com.example.okoamkenya.ui.profile.ProfileTopBar
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * Loan offers waiting for the borrower's answer: accept, decline with an optional reason, or ask
 * for more time. "View terms" reloads one offer by its token and shows its full terms. The
 * server's reply shows as a snackbar; failures show in a dialog.
 */
@Composable
fun LoanConsentScreen(
    upPress: () -> Unit,
    viewModel: LoanConsentViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState by viewModel.uiState.collectAsState()
    val consents by viewModel.pendingConsents.collectAsState()
    val selected by viewModel.selectedConsent.collectAsState()
    val success by viewModel.responseSuccess.collectAsState()
    val scaffoldState = rememberAppScaffoldState()
    // The dialog targets are held here rather than in the view model; null means that dialog is
    // closed, and remember keeps the value across recompositions.
    var declining by remember { mutableStateOf<ApprovalNotification?>(null) }
    var extending by remember { mutableStateOf<ApprovalNotification?>(null) }

    // Keyed on the message text. clearSuccess runs after the snackbar ends and sets the value back
    // to null. Without it, two identical replies in a row would leave the key unchanged, and the
    // second snackbar would not appear.
    LaunchedEffect(success) {
        success?.let {
            scaffoldState.snackbarHostState.showSnackbar(it)
            viewModel.clearSuccess()
        }
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { ProfileTopBar("Loan Offers", upPress) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                // The spinner appears only when there is nothing yet to show. During later
                // actions, isLoading instead disables the card buttons through busy.
                uiState.isLoading && consents.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                consents.isEmpty() -> Text(
                    "No loan offers are waiting for your answer",
                    Modifier.align(Alignment.Center).padding(24.dp),
                    color = OkoaMkenyaTheme.colors.textSecondary
                )
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Offers are keyed by consentToken, which must be unique in the list.
                    items(consents, key = { it.consentToken }) { consent ->
                        ConsentCard(
                            consent = consent,
                            busy = uiState.isLoading,
                            onAccept = { viewModel.acceptLoan(consent.consentToken) },
                            onDecline = { declining = consent },
                            onExtend = { extending = consent },
                            onDetails = { viewModel.loadConsentByToken(consent.consentToken) }
                        )
                    }
                }
            }
        }
    }

    uiState.error?.let {
        // An error titled "No Consents" gets no dialog, because the empty-list text already covers
        // that case. return@let leaves only this let block, so the dialogs below are still drawn.
        if (it.title == "No Consents") return@let
        ErrorDialog(title = it.title, message = it.message, errorType = it.type, onDismiss = viewModel::clearError)
    }
    // The terms popup shows while the view model exposes a selected consent; both closing paths
    // call clearSelection.
    selected?.let { consent ->
        AlertDialog(
            onDismissRequest = viewModel::clearSelection,
            title = { Text("Offer #${consent.applicationNumber}") },
            text = { ConsentTerms(consent) },
            confirmButton = { TextButton(onClick = viewModel::clearSelection) { Text("Close") } }
        )
    }
    declining?.let { consent ->
        var reason by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { declining = null },
            title = { Text("Decline Offer") },
            text = {
                AppTextField(reason, { reason = it }, "Reason (optional)", "Why are you declining?", Icons.Default.Notes, false, false, null)
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.rejectLoan(consent.consentToken, reason.trim().ifBlank { null })
                    declining = null
                }) { Text("Yes, decline") }
            },
            dismissButton = { TextButton(onClick = { declining = null }) { Text("Cancel") } }
        )
    }
    extending?.let { consent ->
        var days by remember { mutableStateOf("3") }
        var reason by remember { mutableStateOf("") }
        // The text is parsed on every recomposition: "5" gives 5, while "five" or an empty field
        // gives null, which disables Send Request.
        val value = days.toIntOrNull()
        AlertDialog(
            onDismissRequest = { extending = null },
            title = { Text("Request More Time") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppTextField(days, { days = it }, "Extra days", "1 to 7", Icons.Default.CalendarMonth, false, false, null)
                    AppTextField(reason, { reason = it }, "Reason", "Why do you need more time?", Icons.Default.Notes, false, false, null)
                }
            },
            confirmButton = {
                TextButton(enabled = value != null && reason.isNotBlank(), onClick = {
                    viewModel.requestExtension(consent.consentToken, value ?: 0, reason.trim())
                    extending = null
                }) { Text("Send Request") }
            },
            dismissButton = { TextButton(onClick = { extending = null }) { Text("Cancel") } }
        )
    }
}

@Composable
private fun ConsentCard(
    consent: ApprovalNotification,
    busy: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onExtend: () -> Unit,
    onDetails: () -> Unit
) {
    val colors = OkoaMkenyaTheme.colors
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colors.cardBackground)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Application #${consent.applicationNumber}", fontWeight = FontWeight.Bold, color = colors.textPrimary)
            Text(
                "Approved: ${consent.approvedAmount.fmtCurrency()}",
                style = MaterialTheme.typography.titleMedium,
                color = colors.textPrimary
            )
            Text(
                when {
                    // isInGracePeriod is a nullable Boolean; comparing with true treats null as
                    // not in grace.
                    consent.isInGracePeriod == true -> "The offer window has passed: you can still accept during the grace period"
                    else -> "Respond within ${consent.hoursRemaining ?: "?"} hours (by ${consent.expiresAt.fmtDate()})"
                },
                color = if (consent.isInGracePeriod == true || (consent.hoursRemaining ?: 99) < 24) colors.warning else colors.textSecondary
            )
            TextButton(onClick = onDetails) { Text("View terms") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only an explicit false in canStillAccept disables Accept; null still allows it,
                // and any action in progress disables it too.
                Button(onClick = onAccept, enabled = !busy && consent.canStillAccept != false) { Text("Accept Offer") }
                OutlinedButton(onClick = onDecline, enabled = !busy) { Text("Decline") }
            }
            TextButton(onClick = onExtend, enabled = !busy) { Text("Request More Time") }
        }
    }
}

@Composable
private fun ConsentTerms(c: ApprovalNotification) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Term("Approved amount", c.approvedAmount.fmtCurrency())
        Term("You receive", c.disbursedAmount.fmtCurrency())
        Term("Processing fee", c.processingFee.fmtCurrency())
        // The rate is shown as given, followed by the total interest as currency.
        Term("Interest", "${c.interestRate} (${c.totalInterest.fmtCurrency()})")
        Term("Duration", c.displayDuration)
        // The instalment row appears only when monthlyPayment is present.
        c.monthlyPayment?.let { Term("Each instalment", it.fmtCurrency()) }
        Term("Total to repay", c.totalAmountOwed.fmtCurrency())
    }
}

@Composable
private fun Term(label: String, value: String) {
    // SpaceBetween pushes the label to the left edge and the value to the right edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = OkoaMkenyaTheme.colors.textSecondary)
        Text(value, fontWeight = FontWeight.SemiBold, color = OkoaMkenyaTheme.colors.textPrimary)
    }
}
