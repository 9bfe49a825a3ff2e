package com.example.okoamkenya.ui.admin

/**
 * Adapts the view model into an Int callback that removes the requirement at the given index.
 */
private class RemoveRequirement(
    private val viewModel: LoanProductFormViewModel
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.removeRequirement(index)
    }
}
