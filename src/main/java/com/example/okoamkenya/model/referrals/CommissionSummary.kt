/*
 * Aggregated commission totals as Gson reads them: earned, paid, pending and balance figures, plus
 * the status rows in breakdown.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class CommissionSummary(
    @SerializedName("totalEarned") val totalEarned: Double,
    @SerializedName("totalPaid") val totalPaid: Double,
    @SerializedName("pending") val pending: Double,
    @SerializedName("balance") val balance: Double,
    @SerializedName("breakdown") val breakdown: List<CommissionBreakdown>
)
