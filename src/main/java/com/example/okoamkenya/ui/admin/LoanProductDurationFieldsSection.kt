/*
 * Renders the minimum and maximum loan duration inputs side by side and sends each edit to the
 * view model. Both fields read uiState.value, so any state the view model publishes redraws them.
 * Both fields are disabled while a save is running. Each field is marked in error only by its own
 * error value, and a single error line sits under the row.
 */
package com.example.okoamkenya.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.LoanProductDurationFieldsSection(
    viewModel: LoanProductFormViewModel,
    uiState: State<LoanProductFormUiState>,
) {
    // Both fields take weight 1f, so they split the row width equally after the 12dp gap.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The number keyboard only changes which keys are offered, so the typed string still
        // reaches onMinDurationChange as entered.
        OutlinedTextField(
            value = uiState.value.minDurationMonths,
            onValueChange = viewModel::onMinDurationChange,
            label = { Text("Min duration (months) *") },
            enabled = !uiState.value.isSaving,
            modifier = Modifier
                .weight(1f),
            isError = uiState.value.minDurationError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = textFieldColors(),
        )
        OutlinedTextField(
            value = uiState.value.maxDurationMonths,
            onValueChange = viewModel::onMaxDurationChange,
            label = { Text("Max duration (months) *") },
            enabled = !uiState.value.isSaving,
            modifier = Modifier
                .weight(1f),
            isError = uiState.value.maxDurationError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = textFieldColors(),
        )
    }
    // Only one error line is shown; the min-duration error takes precedence.
    if (uiState.value.minDurationError != null || uiState.value.maxDurationError != null) {
        // The !! cannot throw because the enclosing check means maxDurationError is non-null
        // whenever minDurationError is null. For example, with min null and max set, the max
        // message is shown.
        ErrorText(uiState.value.minDurationError ?: uiState.value.maxDurationError!!)
    }
}
