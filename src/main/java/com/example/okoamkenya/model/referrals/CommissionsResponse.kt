/*
 * Reply listing commissions: Gson maps the success flag and the commissions array.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class CommissionsResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("commissions") val commissions: List<Commission>
)
