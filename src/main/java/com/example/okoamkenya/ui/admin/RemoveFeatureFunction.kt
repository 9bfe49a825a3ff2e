package com.example.okoamkenya.ui.admin

/**
 * Adapts removeFeature to an (Int) -> Unit, passing the index unchanged.
 */
private class RemoveFeatureFunction(private val receiver: LoanProductFormViewModel) :
    (Int) -> Unit {
    override fun invoke(index: Int) {
        receiver.removeFeature(index)
    }
}
