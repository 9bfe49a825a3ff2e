package com.example.okoamkenya.ui.loans.applications

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.ui.components.LoadingButton
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/** Step titles in the order the ViewModel walks them. */
private val STEP_TITLES = linkedMapOf(
    ApplicationStep.LOAN_DETAILS to "Loan Details",
    ApplicationStep.EMPLOYMENT_INFO to "Employment",
    ApplicationStep.GUARANTOR_INFO to "Guarantor",
    ApplicationStep.ID_DOCUMENTS to "ID Documents",
    ApplicationStep.REVIEW_SUBMIT to "Review & Submit"
)

/**
 * The loan application in steps, driven by [ApplyLoanViewModel]; with an applicationId route
 * argument it edits and re-sends that application. An expired session goes to onNavigateToLogin;
 * after sending, the user goes on to their applications or to the dashboard
 * (onNavigateToDashboard). ID captures open the camera through onNavigateToCameraScreen once the
 * camera permission is held.
 */
@Composable
fun ApplyLoanScreen(
    upPress: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onNavigateToMyApplications: () -> Unit,
    onNavigateToDashboard: () -> Unit,
    onNavigateToCameraScreen: (DocumentType) -> Unit,
    viewModel: ApplyLoanViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val state = viewModel.uiState.collectAsState().value
    val scaffoldState = rememberAppScaffoldState()
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.onCameraPermissionResult(it)
    }
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.onLocationPermissionResult(it)
    }
    val incomeProofPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.setProofOfIncome(uri)
    }

    LaunchedEffect(state.sessionExpired) {
        if (state.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }
    LaunchedEffect(state.navigateToCameraDocType) {
        state.navigateToCameraDocType?.let {
            viewModel.onCameraNavigationHandled()
            onNavigateToCameraScreen(it)
        }
    }
    LaunchedEffect(state.pendingCameraDocType) {
        if (state.pendingCameraDocType != null) cameraPermission.launch(Manifest.permission.CAMERA)
    }

    // The route's applicationId is in the first state; a sent new application gets one later.
    val editing = remember { state.applicationId != null }
    val firstStep = state.currentStep == ApplicationStep.LOAN_DETAILS
    val onBack = { if (firstStep) viewModel.setShowCancelDialog(true) else viewModel.previousStep() }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { ApplyTopBar(if (editing) "Update Application" else "Apply for Loan", if (state.isSuccess) upPress else onBack) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                state.isInitialLoading -> CircularProgressIndicator(
                    Modifier.align(Alignment.Center), color = OkoaMkenyaTheme.colors.primary
                )
                state.loanProduct == null -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(state.error ?: "Could not load the application form", color = OkoaMkenyaTheme.colors.error)
                    TextButton(onClick = upPress) { Text("Go Back") }
                }
                state.isSuccess -> SubmittedContent(state, editing, onNavigateToMyApplications, onNavigateToDashboard)
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    StepHeader(state.currentStep)
                    state.error?.let { Text(it, color = OkoaMkenyaTheme.colors.error, modifier = Modifier.padding(vertical = 8.dp)) }
                    when (state.currentStep) {
                        ApplicationStep.LOAN_DETAILS -> LoanDetailsStep(state, viewModel)
                        ApplicationStep.EMPLOYMENT_INFO -> EmploymentStep(state, viewModel) { incomeProofPicker.launch("*/*") }
                        ApplicationStep.GUARANTOR_INFO -> GuarantorStep(state, viewModel)
                        ApplicationStep.ID_DOCUMENTS -> IdDocumentsStep(state, viewModel::onCaptureDocument)
                        ApplicationStep.REVIEW_SUBMIT -> ReviewStep(state, viewModel) {
                            if (state.hasLocationPermission) viewModel.fetchLocation()
                            else locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        if (!firstStep) OutlinedButton(onClick = viewModel::previousStep, modifier = Modifier.weight(1f)) { Text("Back") }
                        Box(Modifier.weight(1f)) {
                            if (state.currentStep == ApplicationStep.REVIEW_SUBMIT) {
                                LoadingButton(if (editing) "Update Application" else "Submit Application", state.isSubmitting, true, viewModel::submitApplication)
                            } else {
                                Button(onClick = viewModel::nextStep, modifier = Modifier.fillMaxWidth()) { Text("Next") }
                            }
                        }
                    }
                }
            }
        }
    }

    if (state.showCancelDialog) AlertDialog(
        onDismissRequest = { viewModel.setShowCancelDialog(false) },
        title = { Text("Leave application?") },
        text = { Text("What you have entered will not be sent.") },
        confirmButton = { TextButton(onClick = { viewModel.setShowCancelDialog(false); upPress() }) { Text("Leave") } },
        dismissButton = { TextButton(onClick = { viewModel.setShowCancelDialog(false) }) { Text("Stay") } }
    )

    if (state.showSaveExistingGuarantorPrompt) AlertDialog(
        onDismissRequest = { viewModel.onSaveGuarantorPromptResult(false) },
        title = { Text("Save this guarantor?") },
        text = { Text("Keep ${state.guarantorName} for your next applications.") },
        confirmButton = { TextButton(onClick = { viewModel.onSaveGuarantorPromptResult(true) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = { viewModel.onSaveGuarantorPromptResult(false) }) { Text("Not now") } }
    )

    state.submissionError?.let { e ->
        val step = e.affectedStep?.let { name -> ApplicationStep.entries.firstOrNull { it.name == name } }
        AlertDialog(
            onDismissRequest = viewModel::clearSubmissionError,
            title = { Text(e.title) },
            text = {
                Column {
                    Text(e.message)
                    e.fieldErrors.drop(1).forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
                }
            },
            confirmButton = {
                when {
                    step != null -> TextButton(onClick = { viewModel.clearSubmissionError(); viewModel.goToStep(step) }) {
                        Text("Go to ${STEP_TITLES[step]}")
                    }
                    e.isRetryable -> TextButton(onClick = { viewModel.clearSubmissionError(); viewModel.submitApplication() }) { Text("Retry") }
                }
            },
            dismissButton = { TextButton(onClick = viewModel::clearSubmissionError) { Text("Close") } }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ApplyTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = OkoaMkenyaTheme.colors.primary,
            navigationIconContentColor = OkoaMkenyaTheme.colors.onPrimary,
            titleContentColor = OkoaMkenyaTheme.colors.onPrimary
        )
    )
}

@Composable
private fun StepHeader(step: ApplicationStep) {
    val index = STEP_TITLES.keys.indexOf(step)
    Text(
        "Step ${index + 1} of ${STEP_TITLES.size}: ${STEP_TITLES[step]}",
        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold
    )
    LinearProgressIndicator(
        progress = { (index + 1f) / STEP_TITLES.size },
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = OkoaMkenyaTheme.colors.primary
    )
}

@Composable
private fun SubmittedContent(
    state: ApplyLoanUiState,
    editing: Boolean,
    onNavigateToMyApplications: () -> Unit,
    onDashboard: () -> Unit
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.CheckCircle, contentDescription = null, tint = OkoaMkenyaTheme.colors.success)
        Text(if (editing) "Application updated" else "Application submitted", style = MaterialTheme.typography.titleLarge)
        state.applicationNumber?.let { Text("Application number: $it") }
        Text("We will let you know as soon as it has been reviewed.", color = OkoaMkenyaTheme.colors.textSecondary)
        Button(onClick = onNavigateToMyApplications, modifier = Modifier.fillMaxWidth()) { Text("View My Applications") }
        OutlinedButton(onClick = onDashboard, modifier = Modifier.fillMaxWidth()) { Text("Go to Dashboard") }
    }
}
