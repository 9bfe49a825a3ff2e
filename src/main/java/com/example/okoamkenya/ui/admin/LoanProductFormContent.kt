/*
 * Renders the loan product form as one vertically scrolling column of sections, reading the
 * current snapshot from uiState and sending each edit to the view model. The class is itself a
 * composable function of AnimatedVisibilityScope, so it can be passed wherever such a content
 * lambda is expected. It ignores that scope. Scroll position and the three draft texts for new
 * list items are created by the caller and passed in, so this class only reads and writes them.
 * While isSaving is true, the fee and list inputs are disabled and the save button shows its
 * loading state.
 */
package com.example.okoamkenya.ui.admin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The three MutableState strings hold what the user is typing for a new requirement, feature or
 * benefit. They are set on each keystroke and cleared after the item is handed to the view model.
 */
class LoanProductFormContent(
    private val scrollState: ScrollState,
    private val viewModel: LoanProductFormViewModel,
    private val uiState: State<LoanProductFormUiState>,
    private val newRequirement: MutableState<String>,
    private val newFeature: MutableState<String>,
    private val newBenefit: MutableState<String>
) : @Composable (AnimatedVisibilityScope) -> Unit {
    /**
     * Every uiState.value read below happens during composition, so any change to the UI state
     * recomposes this whole column.
     */
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Basic Information Section
            FormSection(title = "Basic Information") {
                // These sections receive the State object itself rather than a value, so they read
                // the fields they need on their own.
                LoanProductBasicInfoSection(viewModel, uiState)
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Amount & Interest Section
            FormSection(title = "Amount & Interest") {
                LoanProductAmountInterestSection(viewModel, uiState)
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Repayment Duration Section
            FormSection(title = "Repayment Duration") {
                LoanProductDurationFieldsSection(viewModel, uiState)
            }

            // Fee values come from the same snapshot. Each change is forwarded through a view
            // model method reference, so the fields redraw only once the view model updates
            // uiState.
            Spacer(modifier = Modifier.height(24.dp))

            // Enhanced Fee Section
            EnhancedFeeSection(
                processingFeeFlat = uiState.value.processingFeeFlat,
                processingFeePercentage = uiState.value.processingFeePercentage,
                onProcessingFeePercentageChange = viewModel::onProcessingFeePercentageChange,
                interestFeeFlat = uiState.value.interestFeeFlat,
                onInterestFeeFlatChange = viewModel::onInterestFeeFlatChange,
                onProcessingFeeFlatChange = viewModel::onProcessingFeeFlatChange,
                enabled = !uiState.value.isSaving
            )

            // In onAddItem the draft is passed to the view model before it is reset. Reversing
            // those two lines would always add an empty string.
            Spacer(modifier = Modifier.height(24.dp))

            // Requirements Section
            ListInputSection(
                title = "Requirements",
                items = uiState.value.requirements,
                newItemValue = newRequirement.value,
                onNewItemChange = { newRequirement.value = it },
                onAddItem = {
                    viewModel.addRequirement(newRequirement.value)
                    newRequirement.value = ""
                },
                onRemoveItem = viewModel::removeRequirement,
                enabled = !uiState.value.isSaving
            )

            // Features use the same draft-then-clear pattern as requirements, backed by
            // newFeature.
            Spacer(modifier = Modifier.height(24.dp))

            // Features Section
            ListInputSection(
                title = "Features",
                items = uiState.value.features,
                newItemValue = newFeature.value,
                onNewItemChange = { newFeature.value = it },
                onAddItem = {
                    viewModel.addFeature(newFeature.value)
                    newFeature.value = ""
                },
                onRemoveItem = viewModel::removeFeature,
                enabled = !uiState.value.isSaving
            )

            // Benefits repeat that pattern with newBenefit.
            Spacer(modifier = Modifier.height(24.dp))

            // Benefits Section
            ListInputSection(
                title = "Benefits",
                items = uiState.value.benefits,
                newItemValue = newBenefit.value,
                onNewItemChange = { newBenefit.value = it },
                onAddItem = {
                    viewModel.addBenefit(newBenefit.value)
                    newBenefit.value = ""
                },
                onRemoveItem = viewModel::removeBenefit,
                enabled = !uiState.value.isSaving
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Settings Section
            FormSection(title = "Settings") {
                // This is the only section built by a lower-case helper call. It is placed inside
                // FormSection like the first three.
                settingsFields(viewModel, uiState)
            }

            // The button label follows isEditMode: true gives "Update Product" and false gives
            // "Create Product". saveProduct takes no arguments, so the save works from the view
            // model's own state.
            Spacer(modifier = Modifier.height(32.dp))

            // Save Button
            AnimatedSaveButton(
                onClick = { viewModel.saveProduct() },
                isLoading = uiState.value.isSaving,
                text = if (uiState.value.isEditMode) "Update Product" else "Create Product"
            )

            // The bottom spacer leaves room under the button when the column is scrolled to its
            // end.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
