/*
 * Wraps OutlinedTextField for general forms; isPassword drives both the masking and the keyboard
 * type, and the action key defaults to Next.
 */
package com.example.okoamkenya.ui.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Single-line outlined field. A password field masks its text; errorMessage shows under the field
 * while isError is set.
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    leadingIcon: ImageVector,
    isPassword: Boolean,
    isError: Boolean,
    errorMessage: String?,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Next
) {
    // The modifier is passed as given, so width is the caller's choice. Non-password fields always
    // get the Text keyboard, so an email or phone keyboard cannot be requested through it. No
    // keyboardActions are set, so the action key keeps Compose's default handling, e.g. Next moves
    // focus and Done closes the keyboard. The error text appears only when isError is set and
    // errorMessage is non-null.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(leadingIcon, contentDescription = null) },
        supportingText = if (isError && errorMessage != null) ({ Text(errorMessage) }) else null,
        isError = isError,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
            imeAction = imeAction
        ),
        singleLine = true
    )
}
