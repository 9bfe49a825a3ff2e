/*
 * Wraps OutlinedTextField for the verification screens, taking the keyboard type and action key
 * from the caller and routing every action key to one callback.
 */
package com.example.okoamkenya.ui.auth.verification

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

/**
 * Full-width single-line field. The keyboard's action key runs onImeAction; errorMessage shows
 * under the field while isError is set.
 */
@Composable
fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    leadingIcon: ImageVector,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    onImeAction: () -> Unit,
    isError: Boolean,
    errorMessage: String?
) {
    // The field always fills the width. onAny sends whichever key imeAction configures, such as
    // Next, Done or Send, to onImeAction, so moving focus or submitting is the caller's job. The
    // error text needs both isError and a non-null message; isError with a null message only
    // colours the field red.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(leadingIcon, contentDescription = null) },
        supportingText = if (isError && errorMessage != null) ({ Text(errorMessage) }) else null,
        isError = isError,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onImeAction() }),
        singleLine = true
    )
}
