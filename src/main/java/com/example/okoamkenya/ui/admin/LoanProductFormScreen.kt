/*
 * Builds the admin form for creating or editing a loan product, reading its fields from the view
 * model's uiState and sending each edit back through view model callbacks. Around the form, the
 * screen checks authentication on resume and every 30 seconds, sends an expired session to login,
 * shows errors as snackbars, and after a successful save shows a timed dialog before navigating
 * back. Loading and saving overlays replace the scrolling form while either flag is set. The
 * helper composables below lay out titled sections, editable string lists, the fee block, a rate
 * preview with a period and frequency mismatch warning, and the animated save button. All outlined
 * fields share one color set.
 */
package com.example.okoamkenya.ui.admin

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.with
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.R
import com.example.okoamkenya.model.loans.products.InterestRatePeriod
import com.example.okoamkenya.model.loans.products.ProductType
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.delay
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * Screen entry point. Edit or create mode comes from uiState.isEditMode, which switches the title,
 * overlay message, dialog text and save button label. The draft text for the three add-item inputs
 * is kept here in remembered state rather than in the view model, and is cleared after each add.
 * Navigation is requested only through the two callbacks, so the caller decides what login and
 * back mean.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoanProductFormScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: LoanProductFormViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // collectAsState turns the view model's uiState flow into Compose state, so each emission
    // recomposes the parts of the screen that read it.
    val uiState by viewModel.uiState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()
    // Held outside the AnimatedVisibility that hides the form, so the scroll position survives the
    // form leaving composition during loading or saving and coming back afterwards.
    val scrollState = rememberScrollState()

    // Draft text for the add-item fields, not yet part of the product. Plain remember is used, so
    // the drafts are lost if the screen is recreated, for example on a configuration change.
    var newRequirement by remember { mutableStateOf("") }
    var newFeature by remember { mutableStateOf("") }
    var newBenefit by remember { mutableStateOf("") }
    // Set only by the success effect below; it is true for about 1.5 seconds after isSuccess turns
    // true.
    var showSuccessDialog by remember { mutableStateOf(false) }

    // Authentication checks
    val lifecycleOwner = LocalLifecycleOwner.current

    // Observe lifecycle events
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME triggers a check; every other event falls into the empty branch. Because
        // addObserver replays events up to the lifecycle's current state, a screen that is already
        // resumed receives ON_RESUME, and so runs a check, as soon as the observer is added.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    viewModel.checkAuthentication()
                }
                else -> {}
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        // Removing the observer on dispose stops the lifecycle from calling into this view model
        // after the screen leaves composition. If lifecycleOwner changes, the effect disposes and
        // registers a fresh observer on the new owner.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Periodic authentication check
    LaunchedEffect(Unit) {
        // Loops for as long as the screen is composed; the coroutine is cancelled when the
        // composable leaves, which ends the loop. The first timed check comes 30 seconds after
        // entry, and the resume observer covers the start.
        while (true) {
            delay(30_000) // 30 seconds
            viewModel.checkAuthentication()
        }
    }

    // Handle session expired
    LaunchedEffect(uiState.sessionExpired) {
        // The effect restarts each time sessionExpired changes but acts only on true. It
        // acknowledges the flag through the view model first and then asks for the login route.
        if (uiState.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }

    // Handle successful operation
    LaunchedEffect(uiState.isSuccess) {
        // Timing: the dialog shows for 1500 ms, then stays hidden for a 300 ms pause, so
        // navigation back happens about 1.8 seconds after isSuccess turns true. A change of
        // isSuccess during either delay cancels this run before its later steps.
        if (uiState.isSuccess) {
            showSuccessDialog = true
            delay(1500)
            showSuccessDialog = false
            delay(300)
            onNavigateBack()
        }
    }

    // Handle errors
    LaunchedEffect(uiState.error) {
        // showSnackbar suspends until the snackbar is dismissed or its long duration ends, so
        // clearError runs only after the message has been shown. A new error value cancels this
        // run and starts over with the new message, and in that case clearError is not reached for
        // the old one.
        uiState.error?.let { error ->
            scaffoldState.snackbarHostState.showSnackbar(
                message = error,
                duration = SnackbarDuration.Long
            )
            viewModel.clearError()
        }
    }

    // The dialog opens in its own window, so it sits above the scaffold, the overlays and the
    // form.
    if (showSuccessDialog) {
        SuccessDialog(
            message = if (uiState.isEditMode) "Product updated successfully!" else "Product created successfully!"
        )
    }

    // The scaffold gets the snackbar host used by the error effect above and the drawer state from
    // the same remembered scaffold state.
    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (uiState.isEditMode) "Edit Product" else "Create Product",
                        style = MaterialTheme.typography.titleLarge.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            painter = painterResource(R.drawable.ic_arrow_back),
                            contentDescription = "Navigate back",
                            tint = OkoaMkenyaTheme.colors.onPrimary
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = OkoaMkenyaTheme.colors.primary,
                    titleContentColor = OkoaMkenyaTheme.colors.onPrimary,
                    navigationIconContentColor = OkoaMkenyaTheme.colors.onPrimary
                )
            )
        },
        drawerState = scaffoldState.drawerState,
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // Loading overlays
            AnimatedVisibility(
                visible = uiState.isLoadingProduct,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // The three AnimatedVisibility blocks share this Box. The two overlays follow
                // their own flags, and the form is visible only when both flags are false, so the
                // form and an overlay appear together only while one of them is fading.
                LoadingOverlay("Loading product...")
            }

            AnimatedVisibility(
                visible = uiState.isSaving,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // The saving message follows isEditMode, matching the save button's label.
                LoadingOverlay(if (uiState.isEditMode) "Updating product..." else "Creating product...")
            }

            // Main content
            AnimatedVisibility(
                visible = !uiState.isLoadingProduct && !uiState.isSaving,
                enter = fadeIn(animationSpec = tween(300)),
                exit = fadeOut(animationSpec = tween(300))
            ) {
                // The form hides while saving, yet its fields still check isSaving. During the 300
                // ms fade-out they remain composed, and enabled = !uiState.isSaving keeps them
                // from taking input then.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Section 1: Basic Information
                    FormSection(title = "Basic Information") {
                        // Each field shows the view model's string and forwards every keystroke
                        // through a method reference. Validation comes back as the matching error
                        // property, which both sets isError and drives the message below.
                        OutlinedTextField(
                            value = uiState.officerNumber,
                            onValueChange = viewModel::updateOfficerNumber,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Officer Number *") },
                            isError = uiState.officerNumberError != null,
                            enabled = !uiState.isSaving,
                            colors = textFieldColors()
                        )
                        AnimatedVisibility(visible = uiState.officerNumberError != null) {
                            // ErrorText needs a non-null string. The fallback is what renders
                            // while this block fades out after the error has already become null,
                            // so the message blanks as it leaves.
                            ErrorText(uiState.officerNumberError ?: "")
                        }

                        OutlinedTextField(
                            value = uiState.name,
                            onValueChange = viewModel::onNameChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Product Name *") },
                            isError = uiState.nameError != null,
                            enabled = !uiState.isSaving,
                            colors = textFieldColors()
                        )
                        AnimatedVisibility(visible = uiState.nameError != null) {
                            ErrorText(uiState.nameError ?: "")
                        }

                        // minLines 3 and maxLines 5 let the description grow to five visible
                        // lines, after which it scrolls inside the field.
                        OutlinedTextField(
                            value = uiState.description,
                            onValueChange = viewModel::onDescriptionChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Description *") },
                            minLines = 3,
                            maxLines = 5,
                            isError = uiState.descriptionError != null,
                            enabled = !uiState.isSaving,
                            colors = textFieldColors()
                        )
                        AnimatedVisibility(visible = uiState.descriptionError != null) {
                            ErrorText(uiState.descriptionError ?: "")
                        }

                        OutlinedTextField(
                            value = uiState.purpose,
                            onValueChange = viewModel::updatePurpose,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Purpose *") },
                            isError = uiState.purposeError != null,
                            enabled = !uiState.isSaving,
                            colors = textFieldColors()
                        )
                        AnimatedVisibility(visible = uiState.purposeError != null) {
                            ErrorText(uiState.purposeError ?: "")
                        }
                    }

                    // Section 2: Product Type
                    FormSection(title = "Product Type") {
                        // Lists every ProductType constant in declaration order. With no type
                        // chosen the dropdown shows the placeholder text instead of a display
                        // string.
                        EnumDropdown(
                            label = "Type *",
                            selectedValue = uiState.type?.toDisplayString() ?: "Select type",
                            options = ProductType.values().toList(),
                            onValueSelected = viewModel::updateType,
                            enabled = !uiState.isSaving,
                            modifier = Modifier.fillMaxWidth()
                        )
                        AnimatedVisibility(visible = uiState.typeError != null) {
                            ErrorText(uiState.typeError ?: "")
                        }
                    }

                    // Section 3: Amount Details
                    FormSection(title = "Amount Details (KES)") {
                        // KeyboardType.Number only asks for a numeric soft keyboard; the field
                        // still accepts any text, and the amount is kept as a String in uiState.
                        OutlinedTextField(
                            value = uiState.minAmount,
                            onValueChange = viewModel::onMinAmountChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Minimum Amount *") },
                            isError = uiState.minAmountError != null,
                            enabled = !uiState.isSaving,
                            leadingIcon = {
                                Icon(
                                    painter = painterResource(R.drawable.ic_warning),
                                    contentDescription = "Amount",
                                    modifier = Modifier.size(20.dp)
                                )
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            colors = textFieldColors()
                        )
                        AnimatedVisibility(visible = uiState.minAmountError != null) {
                            ErrorText(uiState.minAmountError ?: "")
                        }

                        OutlinedTextField(
                            value = uiState.maxAmount,
                            onValueChange = viewModel::onMaxAmountChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Maximum Amount *") },
                            isError = uiState.maxAmountError != null,
                            enabled = !uiState.isSaving,
                            leadingIcon = {
                                Icon(
                                    painter = painterResource(R.drawable.ic_warning),
                                    contentDescription = "Amount",
                                    modifier = Modifier.size(20.dp)
                                )
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            colors = textFieldColors()
                        )
                        AnimatedVisibility(visible = uiState.maxAmountError != null) {
                            ErrorText(uiState.maxAmountError ?: "")
                        }
                    }

                    // Section 4: Interest Rate
                    FormSection(title = "Interest Rate") {
                        // The rate field and the period dropdown split the row evenly, each with
                        // weight 1f.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            OutlinedTextField(
                                value = uiState.interestRate,
                                onValueChange = viewModel::onInterestRateChange,
                                modifier = Modifier.weight(1f),
                                label = { Text("Rate *") },
                                isError = uiState.interestRateError != null,
                                enabled = !uiState.isSaving,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                suffix = { Text("%") },
                                colors = textFieldColors()
                            )

                            // Unlike the type and frequency dropdowns, the period is read without
                            // a null check, so it is shown with a display string rather than a
                            // placeholder.
                            EnumDropdown(
                                label = "Period",
                                selectedValue = uiState.interestRatePeriod.toDisplayString(),
                                options = InterestRatePeriod.values().toList(),
                                onValueSelected = viewModel::onInterestRatePeriodChange,
                                enabled = !uiState.isSaving,
                                modifier = Modifier.weight(1f)
                            )
                        }

                        // The error sits under the whole row, not under the rate field alone.
                        AnimatedVisibility(visible = uiState.interestRateError != null) {
                            ErrorText(uiState.interestRateError ?: "")
                        }

                        Spacer(modifier = Modifier.height(4.dp))

                        // The preview reads the repaymentFrequency chosen in the Repayment
                        // Settings dropdown.
                        RateInfoCard(
                            interestRate = uiState.interestRate,
                            ratePeriod = uiState.interestRatePeriod,
                            frequency = uiState.repaymentFrequency
                        )

                        // The fee strings and their three change callbacks pass straight through;
                        // the section keeps no state of its own.
                        EnhancedFeeSection(
                            processingFeeFlat = uiState.processingFeeFlat,
                            processingFeePercentage = uiState.processingFeePercentage,
                            interestFeeFlat = uiState.interestFeeFlat,
                            onProcessingFeeFlatChange = viewModel::onProcessingFeeFlatChange,
                            onProcessingFeePercentageChange = viewModel::onProcessingFeePercentageChange,
                            onInterestFeeFlatChange = viewModel::onInterestFeeFlatChange,
                            enabled = !uiState.isSaving
                        )

                        // No error property is wired to the late fee, so this field has no isError
                        // state or message.
                        OutlinedTextField(
                            value = uiState.lateFeePercentage,
                            onValueChange = viewModel::updateLateFeePercentage,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Late Fee Rate") },
                            enabled = !uiState.isSaving,
                            suffix = { Text("%") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            colors = textFieldColors()
                        )
                    }

                    // Section 5: Repayment Settings
                    FormSection(title = "Repayment Settings") {
                        // Free text; the placeholder suggests formats, and nothing on this screen
                        // checks the value against the repayment frequency chosen below.
                        OutlinedTextField(
                            value = uiState.schedule,
                            onValueChange = viewModel::updateSchedule,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Schedule *") },
                            isError = uiState.scheduleError != null,
                            enabled = !uiState.isSaving,
                            placeholder = { Text("e.g., Monthly, Weekly, 30 days") },
                            colors = textFieldColors()
                        )
                        AnimatedVisibility(visible = uiState.scheduleError != null) {
                            ErrorText(uiState.scheduleError ?: "")
                        }

                        Spacer(modifier = Modifier.height(8.dp))

                        // This selection also feeds RateInfoCard in the interest section, so
                        // changing it can add or remove the mismatch warning there.
                        EnumDropdown(
                            label = "Repayment Frequency *",
                            selectedValue = uiState.repaymentFrequency?.toDisplayString() ?: "Select frequency",
                            options = RepaymentFrequency.values().toList(),
                            onValueSelected = viewModel::onRepaymentFrequencyChange,
                            enabled = !uiState.isSaving,
                            modifier = Modifier.fillMaxWidth()
                        )
                        AnimatedVisibility(visible = uiState.repaymentFrequencyError != null) {
                            ErrorText(uiState.repaymentFrequencyError ?: "")
                        }

                        Spacer(modifier = Modifier.height(8.dp))

                        // Entered as one comma-separated string, as the placeholder shows; no
                        // splitting happens on this screen.
                        OutlinedTextField(
                            value = uiState.repaymentDays,
                            onValueChange = viewModel::updateRepaymentDays,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Repayment Days") },
                            placeholder = { Text("e.g., Monday,Wednesday,Friday") },
                            enabled = !uiState.isSaving,
                            colors = textFieldColors()
                        )

                        // Only one duration error is shown. The minimum's message wins, and the
                        // maximum's appears only when the minimum has none.
                        DurationPickerSection(
                            minMonths = uiState.minDurationMonths,
                            maxMonths = uiState.maxDurationMonths,
                            onMinMonthsChange = viewModel::onMinDurationChange,
                            onMaxMonthsChange = viewModel::onMaxDurationChange,
                            error = uiState.minDurationError ?: uiState.maxDurationError,
                            enabled = !uiState.isSaving
                        )
                    }

                    // Section 6: Eligibility Requirements
                    FormSection(title = "Eligibility Requirements") {
                        // Optional like the late fee: no error property is wired to it.
                        OutlinedTextField(
                            value = uiState.minimumAccountBalance,
                            onValueChange = viewModel::updateMinimumAccountBalance,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Minimum Account Balance") },
                            enabled = !uiState.isSaving,
                            leadingIcon = {
                                Icon(
                                    painter = painterResource(R.drawable.ic_info),
                                    contentDescription = "Balance",
                                    modifier = Modifier.size(20.dp)
                                )
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            colors = textFieldColors()
                        )

                        // onAddItem sends the draft exactly as typed, without trimming, then
                        // clears it. The add button is enabled only for non-blank text, so a blank
                        // draft never reaches addRequirement through this button.
                        ListInputSection(
                            title = "Loan Requirements",
                            items = uiState.requirements,
                            newItemValue = newRequirement,
                            onNewItemChange = { newRequirement = it },
                            onAddItem = {
                                viewModel.addRequirement(newRequirement)
                                newRequirement = ""
                            },
                            onRemoveItem = viewModel::removeRequirement,
                            enabled = !uiState.isSaving
                        )
                    }

                    // Section 7: Additional Information
                    FormSection(title = "Additional Information") {
                        // Same draft-then-clear pattern as requirements, with its own draft
                        // variable so the three inputs never share text.
                        ListInputSection(
                            title = "Features",
                            items = uiState.features,
                            newItemValue = newFeature,
                            onNewItemChange = { newFeature = it },
                            onAddItem = {
                                viewModel.addFeature(newFeature)
                                newFeature = ""
                            },
                            onRemoveItem = viewModel::removeFeature,
                            enabled = !uiState.isSaving
                        )

                        ListInputSection(
                            title = "Benefits",
                            items = uiState.benefits,
                            newItemValue = newBenefit,
                            onNewItemChange = { newBenefit = it },
                            onAddItem = {
                                viewModel.addBenefit(newBenefit)
                                newBenefit = ""
                            },
                            onRemoveItem = viewModel::removeBenefit,
                            enabled = !uiState.isSaving
                        )

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // status is a Boolean in uiState, and each toggle goes straight to
                            // updateStatus.
                            Switch(
                                checked = uiState.status,
                                onCheckedChange = { viewModel.updateStatus(it) },
                                enabled = !uiState.isSaving,
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = OkoaMkenyaTheme.colors.primary,
                                    checkedTrackColor = OkoaMkenyaTheme.colors.primary.copy(alpha = 0.5f)
                                )
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                "Active Product",
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }

                    // Section 8: Settings
                    FormSection(title = "Settings") {
                        // settingsFields receives the view model and a separately collected state
                        // of uiState, not the uiState value already read at the top of this
                        // screen.
                        settingsFields(viewModel, viewModel.uiState.collectAsState())
                    }

                    Spacer(Modifier.height(16.dp))

                    // Save Button
                    AnimatedSaveButton(
                        onClick = viewModel::saveProduct,
                        isLoading = uiState.isSaving,
                        text = if (uiState.isEditMode) "Update Product" else "Create Product"
                    )

                    // Bottom space so the save button is not flush with the end of the scrolled
                    // column.
                    Spacer(Modifier.height(32.dp))
                }
            }
        }
    }
}

/**
 * Stacks a bold title, a 12 dp gap and the given content in a Column. The content runs in
 * ColumnScope so callers can use Column modifiers. The Column has no spacing, so items inside a
 * section sit directly under each other unless a Spacer is added. Sections nest, so
 * ListInputSection and EnhancedFeeSection add a second heading inside their parent section.
 */
@Composable
internal fun FormSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Column {
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge.copy(
                color = OkoaMkenyaTheme.colors.textPrimary,
                fontWeight = FontWeight.Bold
            )
        )
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/**
 * Renders a draft field with an add button, followed by one ListItem per entry. The caller owns
 * both the draft text and the list; this composable only reports draft edits, adds and removals by
 * index. The add button and its tint both require enabled and a non-blank draft, so a draft of
 * only spaces leaves the button disabled and grey.
 */
@Composable
internal fun ListInputSection(
    title: String,
    items: List<String>,
    newItemValue: String,
    onNewItemChange: (String) -> Unit,
    onAddItem: () -> Unit,
    onRemoveItem: (Int) -> Unit,
    enabled: Boolean
) {
    FormSection(title = title) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The section title doubles as the field label.
            OutlinedTextField(
                value = newItemValue,
                onValueChange = onNewItemChange,
                modifier = Modifier.weight(1f),
                label = { Text(title) },
                enabled = enabled,
                colors = textFieldColors()
            )
            // padding(top = 8.dp), together with the Row's Top alignment, shifts the button down
            // from the top edge of the text field.
            IconButton(
                onClick = onAddItem,
                modifier = Modifier.padding(top = 8.dp),
                enabled = enabled && newItemValue.isNotBlank()
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_add),
                    contentDescription = "Add",
                    tint = if (enabled && newItemValue.isNotBlank()) OkoaMkenyaTheme.colors.primary
                    else OkoaMkenyaTheme.colors.textSecondary
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // Each removal callback captures its index from this composition. After a removal the list
        // recomposes and the indices are taken again; for example, removing index 0 of [A, B]
        // leaves B at index 0.
        items.forEachIndexed { index, item ->
            ListItem(
                text = item,
                onRemove = { onRemoveItem(index) },
                enabled = enabled
            )
        }
    }
}

/**
 * Draws one list entry in a tinted card. A check icon and the text take the remaining width, and a
 * remove button sits at the end. The remove button follows enabled, and its tint switches from the
 * error color to textSecondary when disabled.
 */
@Composable
private fun ListItem(
    text: String,
    onRemove: () -> Unit,
    enabled: Boolean
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = OkoaMkenyaTheme.colors.primary.copy(alpha = 0.1f)
        ),
        shape = RoundedCornerShape(8.dp)
    ) {
        Row(
            modifier = Modifier
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = OkoaMkenyaTheme.colors.primary
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = text,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The 52 by 32 dp button leaves 4 dp on each side of the 44 dp wide icon and 8 dp
            // above and below its 16 dp height.
            IconButton(
                onClick = onRemove,
                modifier = Modifier.size(width = 52.dp, height = 32.dp),
                enabled = enabled
            ) {
                // The art is the word "Remove", wide enough to read.
                Icon(
                    painter = painterResource(R.drawable.ic_cancel),
                    contentDescription = "Remove",
                    tint = if (enabled) OkoaMkenyaTheme.colors.error else OkoaMkenyaTheme.colors.textSecondary,
                    modifier = Modifier.size(width = 44.dp, height = 16.dp)
                )
            }
        }
    }
}

/**
 * Lays out three fee inputs under a Fee Structure heading: flat and percentage processing fees
 * side by side, then a full-width flat interest fee. It holds no state; each field shows the
 * passed string and reports edits through its own callback. The headings and help text describe
 * how the fees are applied, but no fee is computed here.
 */
@Composable
internal fun EnhancedFeeSection(
    processingFeeFlat: String,
    processingFeePercentage: String,
    interestFeeFlat: String,
    onProcessingFeeFlatChange: (String) -> Unit,
    onProcessingFeePercentageChange: (String) -> Unit,
    onInterestFeeFlatChange: (String) -> Unit,
    enabled: Boolean
) {
    FormSection(title = "Fee Structure") {
        // Processing Fee Section (Upfront fees deducted from disbursement)
        Text(
            text = "Processing Fees (Deducted Upfront)",
            style = MaterialTheme.typography.titleSmall.copy(
                color = OkoaMkenyaTheme.colors.primary,
                fontWeight = FontWeight.Bold
            )
        )
        Text(
            text = "These fees are deducted when disbursing the loan",
            style = MaterialTheme.typography.bodySmall.copy(
                color = OkoaMkenyaTheme.colors.textSecondary,
                fontStyle = FontStyle.Italic
            ),
            modifier = Modifier.padding(bottom = 8.dp)
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The "0" placeholder is only hint text. An empty field still holds an empty string,
            // and that is what the callback reports.
            OutlinedTextField(
                value = processingFeeFlat,
                onValueChange = onProcessingFeeFlatChange,
                modifier = Modifier.weight(1f),
                label = { Text("Flat Fee (KES)") },
                placeholder = { Text("0") },
                enabled = enabled,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = textFieldColors()
            )

            OutlinedTextField(
                value = processingFeePercentage,
                onValueChange = onProcessingFeePercentageChange,
                modifier = Modifier.weight(1f),
                label = { Text("Percentage (%)") },
                placeholder = { Text("0") },
                enabled = enabled,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = textFieldColors()
            )
        }

        Spacer(Modifier.height(16.dp))

        // Interest Fee Section
        Text(
            text = "Interest Fees",
            style = MaterialTheme.typography.titleSmall.copy(
                color = OkoaMkenyaTheme.colors.primary,
                fontWeight = FontWeight.Bold
            )
        )
        Text(
            text = "Flat interest fee + time-based interest on reducing balance",
            style = MaterialTheme.typography.bodySmall.copy(
                color = OkoaMkenyaTheme.colors.textSecondary,
                fontStyle = FontStyle.Italic
            ),
            modifier = Modifier.padding(bottom = 8.dp)
        )

        // supportingText stays visible under the field at all times, unlike the placeholder, which
        // disappears once text is entered.
        OutlinedTextField(
            value = interestFeeFlat,
            onValueChange = onInterestFeeFlatChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Flat Interest Fee (KES)") },
            placeholder = { Text("0") },
            supportingText = { Text("Fixed amount added to the interest") },
            enabled = enabled,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = textFieldColors()
        )
    }
}

/**
 * Previews the rate as customers will see it, built from the raw rate string, the rate period and
 * the repayment frequency. It adds a warning row when the period and frequency do not match. It
 * reads nothing from the view model, so it updates only when the caller recomposes it with new
 * values.
 */
@Composable
internal fun RateInfoCard(
    interestRate: String,
    ratePeriod: InterestRatePeriod,
    frequency: RepaymentFrequency
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = OkoaMkenyaTheme.colors.primary.copy(alpha = .10f)
        ),
        shape = RoundedCornerShape(8.dp)
    ) {
        Column(
            modifier = Modifier.padding(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = OkoaMkenyaTheme.colors.primary
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Rate Preview",
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
                )
            }

            Spacer(Modifier.height(8.dp))

            Text(
                text = "Customers will see:",
                style = MaterialTheme.typography.bodySmall,
                color = OkoaMkenyaTheme.colors.textSecondary
            )

            // A blank rate string shows as 0, and any other text is shown exactly as typed.
            // Example: an empty rate with PER_MONTH gives "0% " followed by PER_MONTH's display
            // string.
            Text(
                text = "${interestRate.ifBlank { "0" }}% ${ratePeriod.toDisplayString()}",
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = OkoaMkenyaTheme.colors.primary,
                    fontWeight = FontWeight.Bold
                )
            )

            Spacer(Modifier.height(4.dp))

            Text(
                text = "Payment schedule: ${frequency.toDisplayString()}",
                style = MaterialTheme.typography.bodySmall,
                color = OkoaMkenyaTheme.colors.textSecondary
            )

            // Show warning if mismatch
            if (shouldShowMismatchWarning(ratePeriod, frequency)) {
                // Example: PER_WEEK with MONTHLY adds this row; PER_WEEK with WEEKLY does not.
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = OkoaMkenyaTheme.colors.warning
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = getMismatchWarningText(ratePeriod, frequency),
                        style = MaterialTheme.typography.bodySmall,
                        color = OkoaMkenyaTheme.colors.warning
                    )
                }
            }
        }
    }
}

/**
 * True only when the period is per day, per week or per month and the frequency is not the
 * matching DAILY, WEEKLY or MONTHLY value. Any other period returns false whatever the frequency.
 * For example, PER_DAY with WEEKLY is true and PER_MONTH with MONTHLY is false.
 */
private fun shouldShowMismatchWarning(
    ratePeriod: InterestRatePeriod,
    frequency: RepaymentFrequency
): Boolean {
    return (ratePeriod == InterestRatePeriod.PER_DAY && frequency != RepaymentFrequency.DAILY) ||
            (ratePeriod == InterestRatePeriod.PER_WEEK && frequency != RepaymentFrequency.WEEKLY) ||
            (ratePeriod == InterestRatePeriod.PER_MONTH && frequency != RepaymentFrequency.MONTHLY)
}

/**
 * Builds the note from both display strings. The frequency text is lowercased so it reads
 * naturally mid-sentence, while the period text is used as is.
 */
private fun getMismatchWarningText(
    ratePeriod: InterestRatePeriod,
    frequency: RepaymentFrequency
): String {
    val rateText = ratePeriod.toDisplayString()
    val freqText = frequency.toDisplayString().lowercase()
    return "Note: Rate is $rateText but payments are $freqText. Rate will be adjusted automatically."
}

/**
 * Small error-colored text, inset 16 dp from the start and placed 4 dp below the field above it.
 * Callers wrap it in AnimatedVisibility to show and hide it.
 */
@Composable
internal fun ErrorText(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = OkoaMkenyaTheme.colors.error,
        modifier = Modifier.padding(start = 16.dp, top = 4.dp)
    )
}

/**
 * Fills the available space and centers a rounded surface holding a spinner and a message.
 * alpha(0.95f) applies to the whole Box, so the card and everything in it are drawn slightly
 * translucent.
 */
@Composable
private fun LoadingOverlay(message: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(0.95f),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier.padding(32.dp),
            shape = RoundedCornerShape(16.dp),
            color = OkoaMkenyaTheme.colors.surface,
            tonalElevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(56.dp),
                    color = OkoaMkenyaTheme.colors.primary,
                    strokeWidth = 4.dp
                )
                Spacer(Modifier.height(24.dp))
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontWeight = FontWeight.Medium
                    ),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Shows a dialog that cannot be dismissed by the user. onDismissRequest does nothing, so back
 * presses and outside taps leave it open. It closes only when the caller stops composing it, which
 * the success effect does after 1500 ms.
 */
@Composable
private fun SuccessDialog(message: String) {
    Dialog(onDismissRequest = {}) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = OkoaMkenyaTheme.colors.surface,
            tonalElevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_task_alt),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = OkoaMkenyaTheme.colors.success
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    text = message,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Full-width 56 dp button that shrinks to 95 percent with a bouncy spring and swaps its label for
 * a spinner while isLoading is true. It is disabled during that time, so taps do nothing then.
 * graphicsLayer scaling changes only how the button is drawn, not the space it takes, so the
 * layout around it does not shift.
 */
@OptIn(ExperimentalAnimationApi::class)
@Composable
internal fun AnimatedSaveButton(
    onClick: () -> Unit,
    isLoading: Boolean,
    text: String
) {
    val scale by animateFloatAsState(
        targetValue = if (isLoading) 0.95f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy)
    )

    val shape = RoundedCornerShape(16.dp)

    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale },
        enabled = !isLoading,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = OkoaMkenyaTheme.colors.primary,
            disabledContainerColor = OkoaMkenyaTheme.colors.primary.copy(alpha = 0.6f)
        )
    ) {
        // AnimatedContent cross-fades between the two states whenever isLoading changes. The
        // lambda's loading parameter, not the outer isLoading, decides what each fading copy
        // shows, so the outgoing copy keeps its old content.
        AnimatedContent(
            targetState = isLoading,
            transitionSpec = { fadeIn() with fadeOut() }
        ) { loading ->
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = OkoaMkenyaTheme.colors.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                Text(text)
            }
        }
    }
}

/**
 * Shared color set for every outlined field in this file. Containers are transparent in all three
 * states, so only the outline and text show, and focus uses the primary color. The disabled
 * indicator, label and text use textSecondary at 0.3, 0.5 and 0.7 alpha. It is Composable because
 * it reads OkoaMkenyaTheme colors.
 */
@Composable
internal fun textFieldColors() = TextFieldDefaults.colors(
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
    disabledContainerColor = Color.Transparent,
    focusedIndicatorColor = OkoaMkenyaTheme.colors.primary,
    unfocusedIndicatorColor = OkoaMkenyaTheme.colors.border,
    disabledIndicatorColor = OkoaMkenyaTheme.colors.textSecondary.copy(alpha = 0.3f),
    focusedLabelColor = OkoaMkenyaTheme.colors.primary,
    unfocusedLabelColor = OkoaMkenyaTheme.colors.textSecondary,
    disabledLabelColor = OkoaMkenyaTheme.colors.textSecondary.copy(alpha = 0.5f),
    cursorColor = OkoaMkenyaTheme.colors.primary,
    disabledTextColor = OkoaMkenyaTheme.colors.textSecondary.copy(alpha = 0.7f)
)
