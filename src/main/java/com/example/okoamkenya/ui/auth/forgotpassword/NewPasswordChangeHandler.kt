/*
 * Adapts the view model's new-password update into a (String) -> Unit callback for text input.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

internal class NewPasswordChangeHandler(
    private val viewModel: ResetPasswordViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onNewPasswordChange(value)
    }
}
