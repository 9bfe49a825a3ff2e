/*
 * Wraps the confirm-password eye icon in a clickable button. A tap asks the view model to flip the
 * flag, and the icon then redraws from the updated state.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ConfirmPasswordVisibilityToggle(
    private val viewModel: ResetPasswordViewModel,
    private val uiState: State<ResetPasswordUiState>
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { viewModel.toggleConfirmPasswordVisibility() }
        ) {
            ConfirmPasswordVisibilityIcon(uiState)()
        }
    }
}
