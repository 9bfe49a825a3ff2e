/*
 * Reply to agent creation. Of the new agent, only the referral code is mapped.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class CreateAgentResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("agent") val agent: CreatedAgent
)
