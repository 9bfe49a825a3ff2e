/*
 * Gson wrapper whose statistics key holds the AgentStatistics profile and metrics.
 */
package com.example.okoamkenya.network

import com.google.gson.annotations.SerializedName

data class AgentStatisticsResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("statistics") val statistics: AgentStatistics
)
