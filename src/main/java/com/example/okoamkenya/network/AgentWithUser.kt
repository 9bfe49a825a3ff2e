package com.example.okoamkenya.network

import com.example.okoamkenya.model.referrals.AgentStatus
import com.google.gson.annotations.SerializedName

/**
 * An agent profile as listed for admins, with the owning user's contact details embedded.
 */
data class AgentWithUser(
    @SerializedName("id") val id: String,
    @SerializedName("userId") val userId: String,
    @SerializedName("referralCode") val referralCode: String,
    @SerializedName("status") val status: AgentStatus,
    @SerializedName("totalCommissionEarned") val totalCommissionEarned: Double,
    @SerializedName("user") val user: AgentUserInfo
)
