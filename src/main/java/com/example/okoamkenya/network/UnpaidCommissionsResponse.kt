/*
 * Body returned by getUnpaidCommissions, with each field bound through its SerializedName key to
 * the unpaid commissions list, their count and summed amount.
 */
package com.example.okoamkenya.network

import com.example.okoamkenya.model.referrals.Commission
import com.google.gson.annotations.SerializedName

data class UnpaidCommissionsResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("commissions") val commissions: List<Commission>,
    @SerializedName("total") val total: Int,
    @SerializedName("totalAmount") val totalAmount: Double
)
