/*
 * Wraps the view model's bank-name handler as a plain one-argument String callback.
 */
package com.example.okoamkenya.ui.profile

internal class BankNameChange(
    private val viewModel: EditProfileViewModel
) : Function1<String, Unit> {
    override fun invoke(value: String): Unit = viewModel.onBankNameChange(value)
}
