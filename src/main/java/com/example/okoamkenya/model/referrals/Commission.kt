/*
 * Holds one commission record as Gson reads it from JSON, with each field mapped by its
 * SerializedName key. Payment details, the loan number and user details are optional. It also
 * derives how much of the loan has been repaid.
 */
package com.example.okoamkenya.model.referrals

import com.example.okoamkenya.model.auth.User
import com.google.gson.annotations.SerializedName

data class Commission(
    @SerializedName("id") val id: String,
    @SerializedName("agentId") val agentId: String,
    @SerializedName("loanId") val loanId: String,
    @SerializedName("userId") val userId: String,
    @SerializedName("type") val type: CommissionType,
    @SerializedName("loanAmount") val loanAmount: Double,
    @SerializedName("commissionRate") val commissionRate: Double,
    @SerializedName("commissionAmount") val commissionAmount: Double,
    @SerializedName("actualRepaymentAmount") val actualRepaymentAmount: Double,
    @SerializedName("status") val status: CommissionStatus,
    @SerializedName("earnedAt") val earnedAt: String? = null,
    @SerializedName("paidAt") val paidAt: String? = null,
    @SerializedName("paymentReference") val paymentReference: String? = null,
    @SerializedName("paymentMethod") val paymentMethod: String? = null,
    @SerializedName("createdAt") val createdAt: String,
    @SerializedName("loan") val loan: CommissionLoan? = null,
    @SerializedName("user") val user: User? = null
) {
    /**
     * Percentage of the loan repaid. For example, 2500 repaid on 10000 gives 25.0. A zero or
     * negative loanAmount yields 0.0 instead of being divided by. The value is not capped, so
     * overpayment gives more than 100.
     */
    val repaymentProgress: Double
        get() = if (loanAmount > 0) (actualRepaymentAmount / loanAmount) * 100 else 0.0
}
