/*
 * Holds a loan products listing reply: a success flag, the products and a total count.
 */
package com.example.okoamkenya.model.loans.products

data class LoanProductsResponse(
    val success: Boolean,
    val loanProducts: List<LoanProduct>,
    val total: Int
)
