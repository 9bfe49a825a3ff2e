/*
 * Exposes benefit removal as an (Int) -> Unit callback that forwards each index to the view model.
 */
package com.example.okoamkenya.ui.admin

private class RemoveBenefitFunction(private val viewModel: LoanProductFormViewModel) :
    (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.removeBenefit(index)
    }
}
