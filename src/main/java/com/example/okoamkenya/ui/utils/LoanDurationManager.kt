/*
 * Converts loan durations between days and repayment periods, and checks a chosen duration against
 * a product's bounds. The conversions and the manager use the same 30-day month. A period count of
 * 1 or more converted with displayValueToDays and back with daysToDisplayValue comes back
 * unchanged. Day counts round down, so 45 days at monthly frequency shows as 1.
 */
package com.example.okoamkenya.ui.utils

import com.example.okoamkenya.model.loans.products.RepaymentFrequency

/**
 * Days in one repayment period; a month counts as 30 days, as on the server.
 */
private fun RepaymentFrequency.periodDays(): Int = when (this) {
    RepaymentFrequency.DAILY -> 1
    RepaymentFrequency.WEEKLY -> 7
    RepaymentFrequency.MONTHLY -> 30
}

/**
 * Whole repayment periods in [days], rounded down and at least 1: 30 days weekly gives 4.
 */
fun daysToDisplayValue(days: Int, frequency: RepaymentFrequency): Int =
    (days / frequency.periodDays()).coerceAtLeast(1)

/**
 * Total days of [value] repayment periods: 3 weekly gives 21.
 */
fun displayValueToDays(value: Int, frequency: RepaymentFrequency): Int =
    value * frequency.periodDays()

/**
 * Loan durations are held in days; products state their bounds in months.
 */
object LoanDurationManager {

    fun productMonthsToDays(months: Int): Int = months * 30

    /**
     * Shortest duration allowed for a frequency whatever the product says: 7 days daily, two weeks
     * weekly, one month monthly.
     */
    fun getAbsoluteMinDays(frequency: RepaymentFrequency): Int = when (frequency) {
        RepaymentFrequency.DAILY -> 7
        RepaymentFrequency.WEEKLY -> 14
        RepaymentFrequency.MONTHLY -> 30
    }

    /**
     * Below the frequency's absolute minimum or above the product maximum is an Error; between the
     * absolute minimum and the product minimum is a Warning.
     */
    fun validateDuration(
        days: Int,
        minMonths: Int,
        maxMonths: Int,
        frequency: RepaymentFrequency
    ): ValidationResult {
        val absMin = getAbsoluteMinDays(frequency)
        val maxDays = productMonthsToDays(maxMonths)
        // The checks run in this order, so an Error always wins over a Warning. For example, 5
        // days daily is an Error even when minMonths is 1. 20 days weekly with minMonths 1 and
        // maxMonths 6 passes both Error checks (14 ≤ 20 ≤ 180), then gives a Warning because 20 <
        // 30.
        return when {
            days < absMin -> ValidationResult.Error("Minimum duration is $absMin days")
            days > maxDays -> ValidationResult.Error("Maximum duration is $maxDays days")
            days < productMonthsToDays(minMonths) ->
                ValidationResult.Warning("Below this product's usual minimum of $minMonths month(s)")
            else -> ValidationResult.Valid
        }
    }
}
