/*
 * Gson reads the top-level dashboard reply: a success flag plus nested dashboard payload.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class AgentDashboardResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("dashboard") val dashboard: AgentDashboard
)
