/*
 * Plain value holder for early-payment savings figures on a loan.
 */
package com.example.okoamkenya.model.loans

data class EarlyPaymentSavings(
    val daysEarly: Int,
    val discountPercentage: Double,
    val interestSaved: Double,
    val totalPayable: Double,
    val originalTotal: Double
)
