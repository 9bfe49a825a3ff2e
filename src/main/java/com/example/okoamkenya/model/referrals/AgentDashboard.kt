/*
 * Gson maps a JSON object with keys profile, metrics and recentReferrals onto this agent dashboard
 * snapshot.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class AgentDashboard(
    @SerializedName("profile") val profile: AgentProfile,
    @SerializedName("metrics") val metrics: AgentMetrics,
    @SerializedName("recentReferrals") val recentReferrals: List<Referral>
)
