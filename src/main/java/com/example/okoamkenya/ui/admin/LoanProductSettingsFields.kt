package com.example.okoamkenya.ui.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The "Settings" part of the product form (LoanProductFormScreen, LoanProductFormContent): the
 * collateral and guarantor switches, each flipping its flag in the view model. Both are locked
 * while saving.
 */
@Composable
internal fun ColumnScope.settingsFields(
    viewModel: LoanProductFormViewModel,
    uiState: State<LoanProductFormUiState>
) {
    SettingSwitch("Requires collateral", uiState.value.requiresCollateral, !uiState.value.isSaving, viewModel::toggleRequiresCollateral)
    SettingSwitch("Requires guarantor", uiState.value.requiresGuarantor, !uiState.value.isSaving, viewModel::toggleRequiresGuarantor)
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = { onToggle() }, enabled = enabled)
    }
}
