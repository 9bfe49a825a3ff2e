/*
 * Loan product categories, each with a capitalised label for display.
 */
package com.example.okoamkenya.model.loans.products

enum class ProductType {
    PERSONAL, BUSINESS, EMERGENCY;

    /**
     * The when covers every constant with no else branch, so a new constant will not compile until
     * it gets a label here.
     */
    fun toDisplayString(): String {
        return when (this) {
            PERSONAL -> "Personal"
            BUSINESS -> "Business"
            EMERGENCY -> "Emergency"
        }
    }
}
