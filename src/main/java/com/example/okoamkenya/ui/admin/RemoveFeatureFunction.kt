/*
 * Exposes feature removal as an (Int) -> Unit callback that forwards each index to the view model.
 */
package com.example.okoamkenya.ui.admin

private class RemoveFeatureFunction(private val viewModel: LoanProductFormViewModel) :
    (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.removeFeature(index)
    }
}
