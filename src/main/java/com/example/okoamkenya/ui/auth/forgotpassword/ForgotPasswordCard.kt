/*
 * Holds the email step of a password reset. The field edits the email in ForgotPasswordViewModel,
 * and the send action requests the code. State comes in as ForgotPasswordUiState, so the field
 * text, the error under it and the busy spinner all follow the ViewModel. The keyboard's Done key
 * and the button share one submit action.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Email field and send button. Focus is cleared before the request so the keyboard closes.
 */
@Composable
fun ForgotPasswordCard(
    viewModel: ForgotPasswordViewModel,
    focusManager: FocusManager,
    uiState: ForgotPasswordUiState
) {
    // Shared by the keyboard's Done action and the button, so both clear focus first and then
    // request the reset.
    val submit = { focusManager.clearFocus(); viewModel.requestPasswordReset() }
    Column(modifier = Modifier.padding(24.dp)) {
        Text(
            text = "We'll send a 6-digit code to your email address.",
            style = MaterialTheme.typography.bodyMedium.copy(color = OkoaMkenyaTheme.colors.textSecondary)
        )
        Spacer(Modifier.height(16.dp))
        // Shows uiState.email and sends each change to onEmailChange. With no emailError, the
        // supporting slot is null and the field is not marked as an error.
        OutlinedTextField(
            value = uiState.email,
            onValueChange = viewModel::onEmailChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email Address") },
            leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) },
            supportingText = uiState.emailError?.let { { Text(it) } },
            isError = uiState.emailError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            singleLine = true
        )
        Spacer(Modifier.height(24.dp))
        // Disabled while loading so a second tap cannot start another request.
        Button(
            onClick = submit,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = !uiState.isLoading,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = OkoaMkenyaTheme.colors.primary)
        ) {
            // While loading, a 24dp spinner replaces the label inside the fixed 56dp button, so
            // the button's height does not change.
            if (uiState.isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                Text("Send Reset Code")
            }
        }
    }
}
