/*
 * Wraps the loan number that a commission's JSON may include.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class CommissionLoan(
    @SerializedName("loanNumber") val loanNumber: String
)
