/*
 * Draws one application for the agent's review. While the application is missing, the screen shows
 * a spinner or a failure message. Once it loads, the screen shows one card per ReviewSection, then
 * the review form and a submit button. State flows one way from the ViewModel's uiState, and taps
 * go back as ViewModel calls. Three keyed effects react to one-off flags: an expired session, a
 * submitted review and an error message. Documents open through the platform URI handler, using
 * the address the ViewModel hands to its callback.
 */
package com.example.okoamkenya.ui.agent.reviews

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.model.referrals.Referral
import com.example.okoamkenya.ui.agent.AgentCard
import com.example.okoamkenya.ui.components.LoadingButton
import com.example.okoamkenya.ui.loans.fmtCurrency
import com.example.okoamkenya.ui.profile.ProfileTopBar
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.DocumentRecord
import unnamed.LoanApplication
import unnamed.rememberAppScaffoldState

/**
 * One referred user's application, section by section, with the agent's review form under it.
 * Its ids come from the route through the ViewModel's saved state. A document opens at the viewing
 * address the server signs for it. A submitted review takes the agent back to the list, which reloads; an
 * expired session calls onNavigateToLogin, which leads to login.
 */
@Composable
fun AgentReviewDetailScreen(
    upPress: () -> Unit,
    onNavigateToLogin: () -> Unit,
    viewModel: AgentReviewDetailViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState = viewModel.uiState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()
    // Handed to the form item together with the ViewModel and the state.
    val focusManager = LocalFocusManager.current
    // Opens the address that a document's view callback receives.
    val uriHandler = LocalUriHandler.current

    // Runs only when the flag changes. The ViewModel is told before the navigation to login
    // starts.
    LaunchedEffect(uiState.value.sessionExpired) {
        if (uiState.value.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }

    // Same pattern for a submitted review: upPress returns to the list once per submission.
    LaunchedEffect(uiState.value.reviewSubmitted) {
        if (uiState.value.reviewSubmitted) {
            viewModel.onReviewSuccessHandled()
            upPress()
        }
    }

    LaunchedEffect(uiState.value.errorMessage) {
        uiState.value.errorMessage?.let {
            // Suspends until the snackbar closes, then clears the message. A new message restarts
            // the effect.
            scaffoldState.snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { ProfileTopBar("Review Application", upPress) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        val application = uiState.value.application
        // A null application means it is either still loading or failed to load, and isLoading
        // tells the two apart.
        if (application == null) {
            Box(Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) {
                if (uiState.value.isLoading) CircularProgressIndicator(color = OkoaMkenyaTheme.colors.primary)
                else Text("This application could not be loaded", color = OkoaMkenyaTheme.colors.textSecondary)
            }
            // Leaves the content lambda early, so the list below is never built without an
            // application.
            return@AppScaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // One card per ReviewSection entry, in the order the entries are declared.
            ReviewSection.entries.forEach { section ->
                item {
                    // The referral may be null, in which case the card falls back to the
                    // application's own user.
                    ReviewSectionCard(section, application, uiState.value.referral) { document ->
                        viewModel.viewDocument(document) { url -> uriHandler.openUri(url) }
                    }
                }
            }
            // The form item gets the ViewModel, the focus manager and the state, and is drawn
            // inside this lazy item's scope.
            item { AgentReviewFormItem(viewModel, focusManager, uiState).Content(this) }
            item {
                // The spinner follows isSubmitting. The click handler is built by
                // SubmitReviewFunction from the ViewModel.
                LoadingButton(
                    text = "Submit Review",
                    isLoading = uiState.value.isSubmitting,
                    enabled = true,
                    onClick = SubmitReviewFunction(viewModel)
                )
            }
        }
    }
}

/**
 * Builds one section's card from label and value pairs. A null value drops its line, and an empty
 * label turns the line into a bullet.
 */
@Composable
private fun ReviewSectionCard(
    section: ReviewSection,
    application: LoanApplication,
    referral: Referral?,
    onViewDocument: (DocumentRecord) -> Unit
) {
    // The referral's user comes first. The application's user is used only when the referral or
    // its user is null.
    val user = referral?.user ?: application.user
    val lines: List<Pair<String, String?>> = when (section) {
        ReviewSection.APPLICANT -> listOf("Name" to user?.fullName, "Phone" to user?.phoneNumber, "Email" to user?.email)
        // A durationMonths of 6 shows as "Duration: 6 month(s)", and the requested amount goes
        // through fmtCurrency.
        ReviewSection.LOAN_DETAILS -> listOf(
            "Application" to application.applicationNumber, "Product" to application.loanProduct?.name,
            "Amount" to application.requestedAmount.fmtCurrency(), "Duration" to "${application.durationMonths} month(s)",
            "Purpose" to application.purpose, "Status" to application.statusText
        )
        // The employment status shows its enum name as it is. A null income skips formatting, and
        // its line is dropped later.
        ReviewSection.EMPLOYMENT -> listOf(
            "Employment" to application.employmentStatus?.name, "Employer" to application.employer,
            "Monthly income" to application.monthlyIncome?.fmtCurrency(), "Business" to application.businessName
        )
        // Requirements carry an empty label, so each one prints as "• requirement". A product
        // without requirements gives no lines.
        ReviewSection.REQUIREMENTS -> application.loanProduct?.requirements.orEmpty().map { "" to it }
        // The documents section has no label lines; its rows are drawn further down, each with a
        // View button.
        ReviewSection.DOCUMENTS -> emptyList()
    }
    AgentCard {
        // LOAN_DETAILS becomes "Loan Details": the name is split at underscores and each word is
        // lowercased with its first letter raised.
        Text(
            section.name.split('_').joinToString(" ") { it.lowercase().replaceFirstChar(Char::uppercase) },
            style = MaterialTheme.typography.titleMedium,
            color = OkoaMkenyaTheme.colors.primary
        )
        // Pairs whose value is null are filtered out here.
        lines.filter { it.second != null }.forEach { (label, value) ->
            Text(if (label.isEmpty()) "• $value" else "$label: $value", color = OkoaMkenyaTheme.colors.textPrimary)
        }
        if (section == ReviewSection.DOCUMENTS) {
            // An empty document list shows this notice instead of rows.
            if (application.documents.isEmpty()) Text("No documents uploaded", color = OkoaMkenyaTheme.colors.textSecondary)
            application.documents.forEach { document ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The weight makes the text take the row's free width, which keeps the View
                    // button at the end.
                    Text(
                        "${document.type}: ${document.fileName} (${document.verificationStatus})",
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Medium,
                        color = OkoaMkenyaTheme.colors.textPrimary
                    )
                    // Tapping View passes the document up. The screen then asks the ViewModel for
                    // its address and opens it.
                    TextButton(onClick = { onViewDocument(document) }) { Text("View") }
                }
            }
        }
    }
}
