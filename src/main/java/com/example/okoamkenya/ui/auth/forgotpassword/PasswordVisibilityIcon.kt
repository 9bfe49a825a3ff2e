/*
 * Draws the new-password field's eye icon from the shared ui state, so the picture follows the
 * passwordVisible flag that the view model keeps.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class PasswordVisibilityIcon(
    private val uiState: State<ResetPasswordUiState>
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (uiState.value.passwordVisible) {
                Icons.Default.Visibility
            } else {
                Icons.Default.VisibilityOff
            },
            contentDescription = if (uiState.value.passwordVisible) {
                "Hide password"
            } else {
                "Show password"
            }
        )
    }
}
