/*
 * Wraps the view model as a String callback that forwards each flat interest fee edit unchanged.
 */
package com.example.okoamkenya.ui.admin

private class InterestFeeFlatChange(
    private val viewModel: LoanProductFormViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onInterestFeeFlatChange(value)
    }
}
