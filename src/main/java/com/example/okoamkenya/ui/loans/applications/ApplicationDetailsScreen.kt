/*
 * Shows one loan application from ApplicationDetailsViewModel as stacked cards: summary, timeline,
 * the linked loan for approved or disbursed applications, and documents. The application's status
 * decides which actions appear, through three fixed status sets for cancel, re-apply and upload.
 * Cancelling goes through a confirmation dialog held in local state. Viewing a document asks the
 * ViewModel, and once both selectedDocument and documentUrl are set, a wide dialog hosts the
 * document viewer. Session expiry, shown either by the flag or by a SessionExpired error, sends
 * the user to login after the ViewModel is told.
 */
package com.example.okoamkenya.ui.loans.applications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.model.loans.applications.LoanApplicationStatus
import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.ui.components.DocumentViewerDialogContent
import com.example.okoamkenya.ui.loans.fmtCurrency
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.LoanApplication
import unnamed.amountLabel
import unnamed.amountWasAdjusted
import unnamed.displayAmount
import unnamed.rememberAppScaffoldState

/** Statuses the borrower can still cancel, and those a new attempt can start from. */
private val CANCELLABLE = setOf(
    LoanApplicationStatus.DRAFT, LoanApplicationStatus.SUBMITTED, LoanApplicationStatus.UNDER_REVIEW,
    LoanApplicationStatus.DOCUMENTS_PENDING, LoanApplicationStatus.DOCUMENTS_VERIFIED,
    LoanApplicationStatus.AGENT_REVIEW, LoanApplicationStatus.AGENT_APPROVED
)
/**
 * These are the statuses closed without a loan: rejected in review, rejected by an agent, or
 * cancelled. None of them appears in CANCELLABLE, so an application shows the cancel button or
 * Re-apply, never both. APPROVED and DISBURSED are in neither set.
 */
private val REAPPLICABLE = setOf(LoanApplicationStatus.REJECTED, LoanApplicationStatus.AGENT_REJECTED, LoanApplicationStatus.CANCELLED)
/**
 * Upload Documents appears only for these three statuses. In DRAFT, or from DOCUMENTS_VERIFIED
 * onward, it is hidden even though cancelling may still be offered.
 */
private val UPLOADABLE = setOf(LoanApplicationStatus.SUBMITTED, LoanApplicationStatus.UNDER_REVIEW, LoanApplicationStatus.DOCUMENTS_PENDING)

/**
 * One application of the borrower (the ViewModel reads applicationId from the route): status,
 * figures, timeline, the loan once approved, and its documents, each viewable in the document
 * viewer. Cancel while it is open, upload documents while they count, re-apply once it is closed
 * without a loan, and pay once a loan is disbursed. An expired session goes to onNavigateToLogin.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApplicationDetailsScreen(
    applicationId: String,
    upPress: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onNavigateToDocumentsUpload: (String) -> Unit,
    onNavigateToReApplyLoanScreen: (LoanApplication) -> Unit,
    onNavigateToLoanPayment: (String) -> Unit,
    viewModel: ApplicationDetailsViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // Reading .value gives one plain snapshot of the state for this composition, and the screen
    // still recomposes on every new state.
    val state = viewModel.uiState.collectAsState().value
    val scaffoldState = rememberAppScaffoldState()
    // Tracks whether the cancel confirmation is open. It is kept across recompositions but lost
    // when the screen leaves composition.
    var confirmCancel by remember { mutableStateOf(false) }

    // Keyed on both values, so either signal triggers navigation. The ViewModel is told before
    // onNavigateToLogin runs.
    LaunchedEffect(state.sessionExpired, state.error) {
        if (state.sessionExpired || state.error == AppDetailError.SessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }
    LaunchedEffect(state.snackbarMessage) {
        state.snackbarMessage?.let {
            viewModel.clearSnackbar()
            scaffoldState.snackbarHostState.showSnackbar(it)
        }
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = {
            TopAppBar(
                title = { Text("Application Details") },
                navigationIcon = {
                    IconButton(onClick = upPress) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = viewModel::refresh) { Icon(Icons.Default.Refresh, contentDescription = "Refresh") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = OkoaMkenyaTheme.colors.primary,
                    navigationIconContentColor = OkoaMkenyaTheme.colors.onPrimary,
                    actionIconContentColor = OkoaMkenyaTheme.colors.onPrimary,
                    titleContentColor = OkoaMkenyaTheme.colors.onPrimary
                )
            )
        },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val app = state.application
            when {
                // isLoading is checked first, so a reload hides already-loaded details behind the
                // spinner.
                state.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = OkoaMkenyaTheme.colors.primary)
                // Without an application, Generic and Offline errors get their own text. Any other
                // value, including no error at all, gets the fallback text, and Retry is always
                // offered.
                app == null -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        when (val e = state.error) {
                            is AppDetailError.Generic -> e.message
                            AppDetailError.Offline -> "You appear to be offline. Check your connection."
                            else -> "Could not load application details."
                        },
                        color = OkoaMkenyaTheme.colors.error
                    )
                    Button(onClick = viewModel::retryLoad) { Text("Retry") }
                }
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    SummaryCard(app)
                    TimelineCard(app)
                    // The loan card appears only for APPROVED and DISBURSED. Its contents come
                    // from the loan fields in state, not from the application.
                    if (app.status == LoanApplicationStatus.APPROVED || app.status == LoanApplicationStatus.DISBURSED) {
                        LoanCard(state, onNavigateToLoanPayment)
                    }
                    // Upload navigates with the screen's applicationId parameter, not an id taken
                    // from the loaded application.
                    DocumentsCard(app, state.isDocumentLoading, viewModel::viewDocument) {
                        onNavigateToDocumentsUpload(applicationId)
                    }
                    // Tapping Cancel only opens the confirmation. The button is disabled and
                    // relabelled while isCancelling is true.
                    if (app.status in CANCELLABLE) OutlinedButton(
                        onClick = { confirmCancel = true }, enabled = !state.isCancelling, modifier = Modifier.fillMaxWidth()
                    ) { Text(if (state.isCancelling) "Cancelling…" else "Cancel Application", color = OkoaMkenyaTheme.colors.error) }
                    // Re-apply passes the whole loaded application rather than its id.
                    if (app.status in REAPPLICABLE) Button(
                        onClick = { onNavigateToReApplyLoanScreen(app) }, modifier = Modifier.fillMaxWidth()
                    ) { Text("Re-apply") }
                }
            }
        }
    }

    // The dialog is closed before cancelApplication is called. From then on, progress is visible
    // only through isCancelling on the cancel button.
    if (confirmCancel) AlertDialog(
        onDismissRequest = { confirmCancel = false },
        title = { Text("Cancel this application?") },
        text = { Text("It will no longer be reviewed. You can re-apply later.") },
        confirmButton = { TextButton(onClick = { confirmCancel = false; viewModel.cancelApplication() }) { Text("Yes, cancel") } },
        dismissButton = { TextButton(onClick = { confirmCancel = false }) { Text("Keep") } }
    )

    // The viewer opens only when both the document and its URL are set; with only one of them,
    // nothing is shown.
    val document = state.selectedDocument
    val url = state.documentUrl
    if (document != null && url != null) {
        // Both flags are keyed on the url, so opening a different document starts with fresh
        // values. They are passed to the viewer as MutableState objects.
        val isImageLoading = remember(url) { mutableStateOf(false) }
        val hasImageError = remember(url) { mutableStateOf(false) }
        val context = LocalContext.current
        // usePlatformDefaultWidth = false lets the Surface span the screen width. Its 600dp height
        // includes the 16dp margin around it. Both the dialog's own dismissal and the viewer's
        // close action call dismissDocumentViewer.
        Dialog(onDismissRequest = viewModel::dismissDocumentViewer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxWidth().height(600.dp).padding(16.dp), shape = MaterialTheme.shapes.large) {
                DocumentViewerDialogContent(document, url, viewModel::dismissDocumentViewer, isImageLoading, hasImageError, context)
            }
        }
    }
}

/**
 * The label takes the leftover width and wraps, while the value keeps its natural width on the
 * right.
 */
@Composable
private fun DetailRow(label: String, value: String) = Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
    Text(label, Modifier.weight(1f), color = OkoaMkenyaTheme.colors.textSecondary)
    Text(value, fontWeight = FontWeight.Medium)
}

/**
 * Every section below uses this titled card. The content is placed in a Column under the title,
 * with no extra spacing.
 */
@Composable
private fun InfoCard(title: String, content: @Composable () -> Unit) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(16.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * The card's title is the application number.
 */
@Composable
private fun SummaryCard(app: LoanApplication) = InfoCard(app.applicationNumber) {
    Text(app.statusText, color = app.statusColor, fontWeight = FontWeight.Bold)
    app.loanProduct?.let { DetailRow("Product", it.name) }
    // The requested amount gets its own row only when amountWasAdjusted is true, so the shown and
    // requested figures appear together only when they differ.
    DetailRow(app.amountLabel, app.displayAmount.fmtCurrency())
    if (app.amountWasAdjusted) DetailRow("Requested", app.requestedAmount.fmtCurrency())
    DetailRow("Duration", "${app.durationMonths} month(s)")
    app.repaymentFrequency?.let { DetailRow("Repayments", it.toDisplayString()) }
    DetailRow("Purpose", app.purpose)
    app.guarantorName?.let { DetailRow("Guarantor", it) }
    (app.rejectionReason ?: app.agentReviewNotes?.takeIf { app.status == LoanApplicationStatus.AGENT_REJECTED })?.let {
        Text("Reason: $it", color = OkoaMkenyaTheme.colors.error)
    }
    // Review notes are shown for any status, whenever they are present.
    app.reviewNotes?.let { Text("Review notes: $it", color = OkoaMkenyaTheme.colors.textSecondary) }
}

@Composable
private fun TimelineCard(app: LoanApplication) = InfoCard("Timeline") {
    // Steps without a timestamp are dropped, so agentReviewStatus appears only once
    // agentReviewedAt is set. Each remaining timestamp is cut to its first ten characters, e.g. an
    // ISO date-time keeps only its date part. The !! cannot fail after this filter.
    listOf(
        "Submitted" to app.createdAt,
        "Agent review (${app.agentReviewStatus})" to app.agentReviewedAt,
        "Reviewed" to app.reviewedAt,
        "Offer accepted" to app.approvalConsentGivenAt,
        "Disbursed" to app.disbursedAt
    ).filter { it.second != null }.forEach { (label, at) -> DetailRow(label, at!!.take(10)) }
    // The timeline always ends with the current status, whatever steps come before it.
    DetailRow("Now", app.statusText)
}

/**
 * This function is private to this file and separate from the LoanCard in MyLoansScreen.
 */
@Composable
private fun LoanCard(state: ApplicationDetailsUiState, onPay: (String) -> Unit) = InfoCard("Loan") {
    val loan = state.loan
    // Loading comes first. With no loan, loanMessage from the state is shown if set; otherwise the
    // fixed fallback text is shown.
    when {
        state.isLoanLoading -> LinearProgressIndicator(Modifier.fillMaxWidth())
        loan == null -> Text(state.loanMessage ?: "The loan is not available yet.", color = OkoaMkenyaTheme.colors.textSecondary)
        else -> {
            DetailRow("Loan number", loan.loanNumber)
            DetailRow("Balance", loan.balance.fmtCurrency())
            DetailRow("Next payment", loan.nextPaymentDate.take(10))
            // Payment navigates with the loan's id, not the application's id.
            Button(onClick = { onPay(loan.id) }, modifier = Modifier.fillMaxWidth()) { Text("Make a Payment") }
        }
    }
}

@Composable
private fun DocumentsCard(
    app: LoanApplication,
    isLoading: Boolean,
    onView: (unnamed.DocumentRecord) -> Unit,
    onUpload: () -> Unit
) = InfoCard("Documents") {
    // The progress bar shows above the list while a document is being fetched, and every View
    // button is disabled until the fetch finishes.
    if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (app.documents.isEmpty()) Text("No documents uploaded for this application.", color = OkoaMkenyaTheme.colors.textSecondary)
    app.documents.forEach { doc ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // doc.type must match a DocumentType name exactly. An unknown or differently-cased
                // type is shown as the raw string.
                Text(DocumentType.entries.firstOrNull { it.name == doc.type }?.displayName ?: doc.type, fontWeight = FontWeight.Medium)
                // The verification status is shown by its enum name in lowercase with any
                // underscores kept, e.g. PENDING_REVIEW would read "pending_review".
                Text("${doc.fileName} · ${doc.verificationStatus.name.lowercase()}", style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { onView(doc) }, enabled = !isLoading) { Text("View") }
        }
    }
    // Upload appears only for the statuses in UPLOADABLE and is shown even when the document list
    // is empty.
    if (app.status in UPLOADABLE) {
        OutlinedButton(onClick = onUpload, modifier = Modifier.fillMaxWidth()) { Text("Upload Documents") }
    }
}
