/*
 * Wraps the new-password eye icon in a clickable button. A tap asks the view model to flip the
 * flag, and the icon redraws from the new state.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class PasswordVisibilityToggle(
    private val viewModel: ResetPasswordViewModel,
    private val uiState: State<ResetPasswordUiState>
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { viewModel.togglePasswordVisibility() }
        ) {
            PasswordVisibilityIcon(uiState)()
        }
    }
}
