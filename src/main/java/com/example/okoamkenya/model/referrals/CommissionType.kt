/*
 * Commission kinds, which Gson reads from JSON strings by constant name.
 */
package com.example.okoamkenya.model.referrals

enum class CommissionType {
    LOAN_DISBURSEMENT, LOAN_REPAYMENT, BONUS
}
