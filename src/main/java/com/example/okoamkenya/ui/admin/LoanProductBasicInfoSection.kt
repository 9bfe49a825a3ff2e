/*
 * First section of the loan product form: the name, short description and description fields,
 * bound to the form state. Each keystroke goes straight to a ViewModel handler, and the new text
 * comes back through uiState. So a field shows only what the ViewModel has stored, and a handler
 * that drops a change leaves the field as it was.
 */
package com.example.okoamkenya.ui.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Extension on ColumnScope, so it can only be placed inside a Column and its fields stack
 * vertically. Reading uiState.value here makes this section recompose whenever the form state
 * changes.
 */
@Composable
fun ColumnScope.LoanProductBasicInfoSection(
    viewModel: LoanProductFormViewModel,
    uiState: State<LoanProductFormUiState>
) {
    // Every field is disabled while isSaving is true, so input cannot change during a save.
    OutlinedTextField(
        value = uiState.value.name,
        onValueChange = viewModel::onNameChange,
        label = { Text(text = "Product name") },
        isError = uiState.value.nameError != null,
        modifier = Modifier.fillMaxWidth(),
        enabled = !uiState.value.isSaving,
        colors = textFieldColors()
    )
    // The message appears only when nameError is non-null, the same condition that sets isError
    // above.
    uiState.value.nameError?.let { error ->
        ErrorText(error)
    }

    // Fixed 12dp gaps separate the fields.
    Spacer(modifier = Modifier.height(12.dp))
    // The short description has no error property, so it is never marked invalid here. maxLines =
    // 2 caps the visible lines, not the length of the text.
    OutlinedTextField(
        value = uiState.value.shortDescription,
        onValueChange = viewModel::onShortDescriptionChange,
        label = { Text(text = "Short description") },
        modifier = Modifier.fillMaxWidth(),
        enabled = !uiState.value.isSaving,
        maxLines = 2,
        colors = textFieldColors()
    )

    Spacer(modifier = Modifier.height(12.dp))
    // Up to four lines are visible before the field scrolls. descriptionError alone decides the
    // red outline.
    OutlinedTextField(
        value = uiState.value.description,
        onValueChange = viewModel::onDescriptionChange,
        label = { Text(text = "Description") },
        isError = uiState.value.descriptionError != null,
        modifier = Modifier.fillMaxWidth(),
        enabled = !uiState.value.isSaving,
        maxLines = 4,
        colors = textFieldColors()
    )
    // This follows the same pattern as nameError. When both errors are set, two messages show, one
    // under each field.
    uiState.value.descriptionError?.let { error ->
        ErrorText(error)
    }
}
