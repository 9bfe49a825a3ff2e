/*
 * Renders the registration form from a RegisterUiState snapshot and sends every edit and action
 * back to RegisterViewModel, which owns the values, per-field errors and loading flags. Six fields
 * share the private RegisterField, whose Next key moves focus down the column. The referral field
 * comes last and uses Done instead, which clears focus and validates a non-empty code. Password
 * visibility is not part of the view model's state: the caller holds both flags and passes them in
 * with their setters. The spinners follow isValidatingReferral and isLoading.
 */
package com.example.okoamkenya.ui.auth.registration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Registration form. The optional referral code is checked with the server by its Validate button
 * (or the keyboard's Done); the agent it names is shown under the field.
 */
@Composable
fun RegisterCardContent(
    viewModel: RegisterViewModel,
    focusManager: FocusManager,
    uiState: RegisterUiState,
    passwordVisible: Boolean,
    onPasswordVisibleChange: (Boolean) -> Unit,
    confirmPasswordVisible: Boolean,
    onConfirmPasswordVisibleChange: (Boolean) -> Unit
) {
    // Fields are stacked in focus order, so FocusDirection.Down from each Next key lands on the
    // field below it.
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each field gets its value, its view-model setter and its own error string; a null error
        // hides the supporting text and the error colouring.
        RegisterField(uiState.firstName, viewModel::onFirstNameChange, "First Name", Icons.Default.Person, uiState.firstNameError, focusManager)
        RegisterField(uiState.lastName, viewModel::onLastNameChange, "Last Name", Icons.Default.Person, uiState.lastNameError, focusManager)
        // Email and phone differ only in keyboard type; no input filtering is done here, so any
        // checks on them sit in the view model.
        RegisterField(uiState.email, viewModel::onEmailChange, "Email", Icons.Default.Email, uiState.emailError, focusManager, KeyboardType.Email)
        RegisterField(uiState.phoneNumber, viewModel::onPhoneNumberChange, "Phone Number", Icons.Default.Phone, uiState.phoneNumberError, focusManager, KeyboardType.Phone)
        // The password fields pass visible and a toggle callback, which turns on the mask and the
        // show/hide icon in RegisterField.
        RegisterField(
            uiState.password, viewModel::onPasswordChange, "Password", Icons.Default.Lock, uiState.passwordError,
            focusManager, KeyboardType.Password, visible = passwordVisible, onVisibleChange = onPasswordVisibleChange
        )
        RegisterField(
            uiState.confirmPassword, viewModel::onConfirmPasswordChange, "Confirm Password", Icons.Default.Lock,
            uiState.confirmPasswordError, focusManager, KeyboardType.Password,
            visible = confirmPasswordVisible, onVisibleChange = onConfirmPasswordVisibleChange
        )

        // ── Referral code (optional) ──
        OutlinedTextField(
            value = uiState.referralCode,
            onValueChange = viewModel::onReferralCodeChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Referral Code (optional)") },
            trailingIcon = {
                if (uiState.isValidatingReferral) {
                    // A spinner replaces the Validate button while the server check is running.
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else if (uiState.referralCode.isNotEmpty() && uiState.validatedAgent == null) {
                    // Validate shows only for a non-empty code with no agent yet; once an agent is
                    // set the trailing slot stays empty.
                    TextButton(onClick = viewModel::validateReferralCode) { Text("Validate") }
                }
            },
            supportingText = when {
                // An error wins over the agent line: with both set, only the error text shows.
                uiState.referralCodeError != null -> ({ Text(uiState.referralCodeError) })
                uiState.validatedAgent != null -> ({
                    // With no error and a validated agent, the agent's name is shown in the
                    // theme's success colour.
                    Text("Referred by ${uiState.validatedAgent.name}", color = OkoaMkenyaTheme.colors.success)
                })
                else -> null
            },
            isError = uiState.referralCodeError != null,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                focusManager.clearFocus()
                if (uiState.referralCode.isNotEmpty()) viewModel.validateReferralCode()
            }),
            singleLine = true
        )

        // Disabled while loading so a second tap cannot start another registration.
        Button(
            onClick = { focusManager.clearFocus(); viewModel.register() },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = !uiState.isLoading,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = OkoaMkenyaTheme.colors.primary)
        ) {
            // The button keeps its fixed 56dp height whether it holds the spinner or the label, so
            // the form does not shift when loading starts.
            if (uiState.isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                Text("Create Account", style = MaterialTheme.typography.titleSmall)
            }
        }
    }
}

/**
 * One form field. A non-null onVisibleChange makes it a password field with a show/hide toggle.
 */
@Composable
private fun RegisterField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    error: String?,
    focusManager: FocusManager,
    keyboardType: KeyboardType = KeyboardType.Text,
    visible: Boolean = true,
    onVisibleChange: ((Boolean) -> Unit)? = null
) {
    // Non-password fields keep visible at true, so VisualTransformation.None applies, and no
    // trailing icon is built because onVisibleChange is null.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null) },
        trailingIcon = onVisibleChange?.let { toggle ->
            {
                // The icon only flips the caller's flag; the field changes its mask when the
                // caller recomposes it with the new value.
                IconButton(onClick = { toggle(!visible) }) {
                    // The icon and its description name the action, e.g. while visible the open
                    // eye is shown with "Hide Password", while masked the crossed eye with "Show
                    // Password".
                    Icon(
                        if (visible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                        contentDescription = if (visible) "Hide $label" else "Show $label"
                    )
                }
            }
        },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
        singleLine = true
    )
}
