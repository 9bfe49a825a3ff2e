/*
 * Only referralCode is mapped. Gson skips any other keys in the agent object.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class CreatedAgent(
    @SerializedName("referralCode") val referralCode: String
)
