/*
 * Names the four periods an interest rate can cover, and toDisplayString maps each one to readable
 * lowercase text.
 */
package com.example.okoamkenya.model.loans.products

// Enum for Interest Rate Periods
enum class InterestRatePeriod {
    PER_DAY,
    PER_WEEK,
    PER_MONTH,
    PER_YEAR;

    fun toDisplayString(): String {
        return when (this) {
            PER_DAY -> "per day"
            PER_WEEK -> "per week"
            PER_MONTH -> "per month"
            PER_YEAR -> "per year"
        }
    }
}
