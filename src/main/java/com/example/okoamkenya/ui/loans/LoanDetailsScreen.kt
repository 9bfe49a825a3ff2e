/*
 * Shows a loan product's terms and a repayment calculator driven by LoanDetailsViewModel, whose
 * uiState is collected both by the screen and again inside Calculator. Text typed into the amount
 * and duration fields reaches the ViewModel only when it parses. The ViewModel replies with field
 * errors, a warning and a calculation, which the result card shows as loading, empty or figures.
 * Authentication is checked again on every resume. A session expiry is acknowledged before the
 * screen navigates to login. A general error is shown once in a snackbar and then cleared, and the
 * apply button stays disabled while either field has an error.
 */
package com.example.okoamkenya.ui.loans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.model.loans.LoanCalculation
import com.example.okoamkenya.model.loans.products.LoanProduct
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import com.example.okoamkenya.ui.agent.DashboardObserverDisposable
import com.example.okoamkenya.ui.components.LoadingButton
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.LoanDetailsError
import unnamed.LoanDetailsViewModel
import unnamed.rememberAppScaffoldState

/**
 * A product's terms and its repayment calculator: amount, repayment frequency and duration (counted
 * in periods of that frequency) give the instalment, interest, fees, total and early-payoff figures
 * from the server. Out-of-range values are shown on their fields and stop the calculation.
 *
 * productId is the id the route carries; the ViewModel reads the same id ("loanId") from the
 * entry's saved state. onApplyLoanClick hands on the product, amount, the duration in total days
 * (the apply route's loanDuration is read back as days) and the frequency. onNavigateToLogin is
 * called when the session has expired.
 */
@Composable
fun LoanDetailsScreen(
    productId: Int,
    upPress: () -> Unit,
    onApplyLoanClick: (LoanProduct, Double, Int, RepaymentFrequency) -> Unit,
    onNavigateToLogin: () -> Unit,
    viewModel: LoanDetailsViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // Collecting into Compose state makes every new ViewModel state recompose the screen.
    val uiState by viewModel.uiState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // The effect is keyed on the lifecycle owner, so the observer is registered once per owner and
    // not on every recomposition.
    DisposableEffect(lifecycleOwner) {
        // An observer added to a lifecycle that is already resumed still receives ON_RESUME, so
        // the check runs on first display as well as on every return to the screen.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.checkAuthentication()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect's last expression must be its DisposableEffectResult, built from the same
        // owner and observer. It is disposed when lifecycleOwner changes or the screen leaves
        // composition.
        DashboardObserverDisposable(lifecycleOwner, observer)
    }

    // Keyed on the flag itself, so the effect acts when the flag turns true and does nothing when
    // it drops back to false. The ViewModel is told first, then navigation runs.
    LaunchedEffect(uiState.sessionExpired) {
        if (uiState.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }

    // showSnackbar suspends until the snackbar goes away, and only then is the message cleared. A
    // different message arriving in the meantime restarts the effect with that message.
    LaunchedEffect(uiState.generalError) {
        uiState.generalError?.let {
            scaffoldState.snackbarHostState.showSnackbar(it)
            viewModel.clearSnackbar()
        }
    }

    // product is copied into a local so that the null check below smart-casts it. uiState is a
    // delegated property, so its fields cannot be smart-cast.
    val product = uiState.loanProduct
    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { LoansTopBar(product?.name ?: "Loan Details", upPress) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        val error = uiState.error
        // The order of cases matters. A product that has already loaded stays on screen even while
        // isLoading is true. The spinner shows only when no product exists yet, and the message
        // with Retry appears when loading has finished without a product.
        when {
            product == null && uiState.isLoading -> LoansScreenMessage(null, Modifier.padding(paddingValues))
            // ProductLoadFailed shows its own message and Offline shows fixed text. Any other
            // value, including a null error, falls through to the session-expired text.
            product == null -> LoansScreenMessage(
                when (error) {
                    is LoanDetailsError.ProductLoadFailed -> error.message
                    LoanDetailsError.Offline -> "You appear to be offline. Check your connection."
                    else -> "Your session has expired. Please sign in again."
                },
                Modifier.padding(paddingValues), "Retry", viewModel::retryLoad
            )
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                ProductTerms(product)
                // Calculator collects uiState itself instead of taking it as a parameter.
                Calculator(viewModel, product)
                // isLoading is always false here. onClick reads the state current at click time
                // and sends selectedDurationDays, the total in days, not the number shown in the
                // duration field.
                LoadingButton(
                    text = "Apply for this Loan",
                    isLoading = false,
                    enabled = uiState.amountError == null && uiState.durationError == null,
                    onClick = {
                        onApplyLoanClick(
                            product, uiState.selectedAmount, uiState.selectedDurationDays, uiState.repaymentFrequency
                        )
                    }
                )
            }
        }
    }
}

/**
 * Shows the product's fixed terms. Duration limits are always shown in months, as the product
 * stores them, while the calculator may count in days or weeks.
 */
@Composable
private fun ProductTerms(product: LoanProduct) {
    Card(colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.cardBackground)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(product.description, color = OkoaMkenyaTheme.colors.textPrimary)
            Figure("Amount", "${product.minAmount.fmtCurrency()} – ${product.maxAmount.fmtCurrency()}")
            Figure("Duration", "${product.minDurationMonths}–${product.maxDurationMonths} months")
            Figure("Interest", product.getInterestFeesDisplay())
            Figure("Processing fee", product.getProcessingFeesDisplay())
            if (product.requiresGuarantor) Figure("Guarantor", "Required")
            // listOfNotNull drops the lists that are null, so a product with none of the three
            // adds no bullets. Otherwise features, benefits and requirements print in that order,
            // with no heading between them.
            listOfNotNull(product.features, product.benefits, product.requirements).flatten().forEach {
                Text("• $it", style = MaterialTheme.typography.bodySmall, color = OkoaMkenyaTheme.colors.textSecondary)
            }
        }
    }
}

/**
 * Data flows one way here. The fields and chips call the ViewModel, and uiState drives the errors,
 * hints, warning and result card in return.
 */
@Composable
private fun Calculator(viewModel: LoanDetailsViewModel, product: LoanProduct) {
    val uiState by viewModel.uiState.collectAsState()
    // This when has no else branch, so adding a RepaymentFrequency value will not compile until it
    // is given a unit here.
    val unit = when (uiState.repaymentFrequency) {
        RepaymentFrequency.DAILY -> "days"
        RepaymentFrequency.WEEKLY -> "weeks"
        RepaymentFrequency.MONTHLY -> "months"
    }
    // The fields keep what the user typed; they follow the state only when the ViewModel sets
    // another value itself (the product minimums on load, a clamped duration on a frequency change).
    var amountText by remember { mutableStateOf("") }
    var durationText by remember { mutableStateOf("") }
    // The field starts empty, and null never equals the state, so the first run fills in the
    // ViewModel's amount, e.g. 5000.0 becomes "5000". Text that already parses to the current
    // amount is left as typed, so the field is not rewritten under the cursor.
    LaunchedEffect(uiState.selectedAmount) {
        if (amountText.toDoubleOrNull() != uiState.selectedAmount) amountText = "%.0f".format(uiState.selectedAmount)
    }
    // The same guard applies to duration. displayDurationValue is in the selected unit, so a
    // frequency change that moves the value rewrites the field. Typed text such as "07", which
    // parses to 7, is left alone.
    LaunchedEffect(uiState.displayDurationValue) {
        if (durationText.toIntOrNull() != uiState.displayDurationValue) durationText = uiState.displayDurationValue.toString()
    }
    // The limits are fetched again on every recomposition and are shown with the current unit
    // label.
    val limits = viewModel.getDisplayLimits()

    Text("Repayment Calculator", style = MaterialTheme.typography.titleMedium, color = OkoaMkenyaTheme.colors.textPrimary)
    // amountText is updated first, so the field always echoes the keystroke. Empty or non-numeric
    // text never reaches updateAmount, so the state keeps the last valid amount and the field
    // keeps what was typed.
    OutlinedTextField(
        value = amountText,
        onValueChange = { text -> amountText = text; text.toDoubleOrNull()?.let(viewModel::updateAmount) },
        label = { Text("Loan Amount (KES)") },
        isError = uiState.amountError != null,
        supportingText = { Text(uiState.amountError ?: "${product.minAmount.fmtCurrency()} – ${product.maxAmount.fmtCurrency()}") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    // One chip per RepaymentFrequency, in declaration order. Tapping the chip that is already
    // selected calls updateRepaymentFrequency again with the same value.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        RepaymentFrequency.entries.forEach { frequency ->
            FilterChip(
                selected = uiState.repaymentFrequency == frequency,
                onClick = { viewModel.updateRepaymentFrequency(frequency) },
                label = { Text(frequency.toDisplayString()) }
            )
        }
    }
    // This works like the amount field, but toIntOrNull rejects decimals. Text such as "2.5" stays
    // in the field without changing the state.
    OutlinedTextField(
        value = durationText,
        onValueChange = { text -> durationText = text; text.toIntOrNull()?.let(viewModel::updateDuration) },
        label = { Text("Duration ($unit)") },
        isError = uiState.durationError != null,
        supportingText = {
            Text(uiState.durationError ?: "${limits.absoluteMin}–${limits.max} $unit (usually at least ${limits.recommendedMin})")
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    // The row exists only while durationWarning is non-null. The text takes the remaining width,
    // so a long warning wraps beside the Dismiss button.
    uiState.durationWarning?.let { warning ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(warning, Modifier.weight(1f), color = OkoaMkenyaTheme.colors.warning, style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = viewModel::dismissWarning) { Text("Dismiss") }
        }
    }

    // LOADING takes precedence over everything else. An existing calculation is hidden (EMPTY)
    // whenever either field has an error, so figures are not shown beside an out-of-range input.
    val calcState = when {
        uiState.isCalculating -> CalcState.LOADING
        uiState.calculation != null && uiState.amountError == null && uiState.durationError == null -> CalcState.RESULT
        else -> CalcState.EMPTY
    }
    Card(colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.cardBackground)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            when (calcState) {
                CalcState.LOADING -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                CalcState.EMPTY -> Text("Enter an amount and duration within the limits to see your repayments.",
                    color = OkoaMkenyaTheme.colors.textSecondary)
                // calculation is read again because uiState cannot be smart-cast. RESULT was only
                // chosen when it was non-null.
                CalcState.RESULT -> uiState.calculation?.let { CalculationFigures(it) }
            }
        }
    }
}

/**
 * Lists the calculation in a fixed order: the instalment labelled by its frequency text, the
 * number of payments, interest, processing fee, total, then the explanations.
 */
@Composable
private fun CalculationFigures(calc: LoanCalculation) {
    Figure(calc.getPaymentFrequencyText(), calc.scheduledPaymentAmount.fmtCurrency(), bold = true)
    Figure("Number of payments", calc.numberOfPayments.toString())
    Figure("Interest (${calc.getInterestRateDisplayText()})", calc.totalInterestOwed.fmtCurrency())
    Figure("Processing fee", calc.totalProcessingFee.fmtCurrency())
    Figure("Total repayment", calc.totalAmountOwed.fmtCurrency(), bold = true)
    Text(calc.getDisbursementExplanation(), style = MaterialTheme.typography.bodySmall, color = OkoaMkenyaTheme.colors.textSecondary)
    // A blank savings explanation is skipped instead of drawing an empty line. The early-repayment
    // row appears only when earlyPaymentSavings is non-null.
    calc.getSavingsExplanation().takeIf { it.isNotBlank() }?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = OkoaMkenyaTheme.colors.success)
    }
    calc.earlyPaymentSavings?.let { Figure("Total if repaid early", it.totalPayable.fmtCurrency()) }
}

/**
 * The label takes the leftover width (weight 1f) and wraps, while the value on the right keeps its
 * natural width.
 */
@Composable
private fun Figure(label: String, value: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = OkoaMkenyaTheme.colors.textSecondary, modifier = Modifier.weight(1f))
        Text(value, color = OkoaMkenyaTheme.colors.textPrimary, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}
