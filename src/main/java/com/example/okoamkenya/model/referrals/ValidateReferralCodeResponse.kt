/*
 * Reply to a referral code check, where agent defaults to null when the JSON leaves it out.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class ValidateReferralCodeResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("valid") val valid: Boolean,
    @SerializedName("agent") val agent: ValidatedAgent? = null
)
