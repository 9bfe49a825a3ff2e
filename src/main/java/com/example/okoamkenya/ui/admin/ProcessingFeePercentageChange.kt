package com.example.okoamkenya.ui.admin

/**
 * Adapts the view model into a String callback that passes each value unchanged to
 * onProcessingFeePercentageChange.
 */
private class ProcessingFeePercentageChange(
    private val viewModel: LoanProductFormViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onProcessingFeePercentageChange(value)
    }
}
