/*
 * Wraps a single AgentProfile together with the success flag from the response body.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class AgentProfileResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("profile")
    val profile: AgentProfile
)
