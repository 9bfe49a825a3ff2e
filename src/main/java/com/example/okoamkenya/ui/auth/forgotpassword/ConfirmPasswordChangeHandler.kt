/*
 * Adapts the view model's confirm-password update into a (String) -> Unit callback for text input.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

internal class ConfirmPasswordChangeHandler(
    private val viewModel: ResetPasswordViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onConfirmPasswordChange(value)
    }
}
