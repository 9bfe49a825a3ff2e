/*
 * One summary row: a status label, its commission count and their summed amount.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class CommissionBreakdown(
    @SerializedName("status") val status: String,
    @SerializedName("count") val count: Int,
    @SerializedName("total") val total: Double
)
