/*
 * Names how often a loan is repaid and gives each choice a capitalized label.
 */
package com.example.okoamkenya.model.loans.products

enum class RepaymentFrequency {
    DAILY, WEEKLY, MONTHLY;
    fun toDisplayString(): String {
        // The when covers every constant with no else, so a new constant will not compile until it
        // gets a label here.
        return when(this) {
            DAILY -> "Daily"
            WEEKLY -> "Weekly"
            MONTHLY -> "Monthly"
        }
    }
}
