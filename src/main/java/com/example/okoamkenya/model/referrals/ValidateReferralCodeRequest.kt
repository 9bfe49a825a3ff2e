/*
 * Request body that carries a single referral code under the referralCode key.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class ValidateReferralCodeRequest(
    @SerializedName("referralCode") val referralCode: String
)
