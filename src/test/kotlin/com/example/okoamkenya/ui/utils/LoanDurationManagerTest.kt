/*
 * Checks the duration conversions between repayment periods and days, and the validation of a
 * duration against a product's bounds, using fixed worked values.
 */
package com.example.okoamkenya.ui.utils

import com.example.okoamkenya.model.loans.products.RepaymentFrequency.DAILY
import com.example.okoamkenya.model.loans.products.RepaymentFrequency.MONTHLY
import com.example.okoamkenya.model.loans.products.RepaymentFrequency.WEEKLY
import org.junit.Assert.assertEquals
import org.junit.Test

/** The duration rules of the loan calculator: periods to days and back, and the checks against a product's bounds. */
class LoanDurationManagerTest {
    @Test
    fun durationsConvertBetweenPeriodsAndDays() {
        // A month counts as 30 days, so 3 months gives 90, and 3 weeks gives 21 days.
        assertEquals(90, displayValueToDays(3, MONTHLY))
        assertEquals(21, displayValueToDays(3, WEEKLY))
        // 30 days gives 4 weeks, not 5, while 5 days gives 1 week, not 0.
        assertEquals(4, daysToDisplayValue(30, WEEKLY))
        assertEquals(1, daysToDisplayValue(5, WEEKLY))
        assertEquals(180, LoanDurationManager.productMonthsToDays(6))
    }

    @Test
    fun durationOutsideTheBoundsIsAnErrorAndBelowTheProductMinimumAWarning() {
        // The minimum depends on frequency: 7 days for daily and 14 for weekly, so 6 daily days
        // and 7 weekly days are both errors.
        assertEquals(ValidationResult.Error("Minimum duration is 7 days"), LoanDurationManager.validateDuration(6, 1, 3, DAILY))
        assertEquals(ValidationResult.Error("Minimum duration is 14 days"), LoanDurationManager.validateDuration(7, 1, 3, WEEKLY))
        // The product maximum of 3 months is 90 days, so 91 days is an error.
        assertEquals(ValidationResult.Error("Maximum duration is 90 days"), LoanDurationManager.validateDuration(91, 1, 3, WEEKLY))
        // 14 days passes the weekly minimum but is under the product's 1 month of 30 days, so it
        // gives a warning and not an error.
        assertEquals(
            ValidationResult.Warning("Below this product's usual minimum of 1 month(s)"),
            LoanDurationManager.validateDuration(14, 1, 3, WEEKLY)
        )
        // Exactly 90 days is still valid, so the upper bound is inclusive.
        assertEquals(ValidationResult.Valid, LoanDurationManager.validateDuration(90, 1, 3, MONTHLY))
    }
}
