/*
 * Wraps the view model's account-number handler as a plain one-argument String callback.
 */
package com.example.okoamkenya.ui.profile

internal class AccountNumberChange(
    private val viewModel: EditProfileViewModel
) : Function1<String, Unit> {
    override fun invoke(value: String): Unit = viewModel.onAccountNumberChange(value)
}
