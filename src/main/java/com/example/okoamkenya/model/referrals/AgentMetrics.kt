/*
 * Holds an agent's referral counts and commission totals, which Gson fills from the dashboard's
 * metrics object by the serialized names.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class AgentMetrics(
    @SerializedName("totalReferrals") val totalReferrals: Int,
    @SerializedName("activeReferrals") val activeReferrals: Int,
    @SerializedName("approvedLoans") val approvedLoans: Int,
    @SerializedName("pendingReviews") val pendingReviews: Int,
    @SerializedName("totalCommissionEarned") val totalCommissionEarned: Double,
    @SerializedName("pendingCommission") val pendingCommission: Double,
    @SerializedName("commissionPaid") val commissionPaid: Double
)
