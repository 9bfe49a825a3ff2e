/*
 * Draws the confirm-password field's eye icon from the shared ui state, so the picture follows the
 * confirmPasswordVisible flag that the view model keeps.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ConfirmPasswordVisibilityIcon(
    private val uiState: State<ResetPasswordUiState>
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (uiState.value.confirmPasswordVisible) {
                Icons.Default.Visibility
            } else {
                Icons.Default.VisibilityOff
            },
            contentDescription = if (uiState.value.confirmPasswordVisible) {
                "Hide password"
            } else {
                "Show password"
            }
        )
    }
}
