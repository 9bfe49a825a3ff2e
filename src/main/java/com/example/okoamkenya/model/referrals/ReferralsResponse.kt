/*
 * Gson model for a referrals list reply, holding a success flag, the Referral entries and a total
 * count.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class ReferralsResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("referrals") val referrals: List<Referral>,
    @SerializedName("total") val total: Int
)
