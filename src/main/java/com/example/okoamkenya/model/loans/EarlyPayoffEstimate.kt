/*
 * Holds an early-payoff estimate: days used, interest, total and savings.
 */
package com.example.okoamkenya.model.loans

data class EarlyPayoffEstimate(
    val daysUsed: Int,
    val estimatedInterest: Double,
    val estimatedTotal: Double,
    val savings: Double,
    val savingsPercentage: Double
)
