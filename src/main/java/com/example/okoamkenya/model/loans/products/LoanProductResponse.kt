/*
 * Pairs one LoanProduct with a success flag in a single response.
 */
package com.example.okoamkenya.model.loans.products

data class LoanProductResponse(
    val success: Boolean,
    val loanProduct: LoanProduct
)
