/*
 * Gson model pairing an agent's profile with its metrics; SerializedName fixes the JSON keys, so
 * renaming properties keeps the wire format.
 */
package com.example.okoamkenya.network

import com.example.okoamkenya.model.referrals.AgentMetrics
import com.example.okoamkenya.model.referrals.AgentProfile
import com.google.gson.annotations.SerializedName

data class AgentStatistics(
    @SerializedName("profile") val profile: AgentProfile,
    @SerializedName("metrics") val metrics: AgentMetrics
)
