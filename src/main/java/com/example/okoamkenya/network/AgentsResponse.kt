/*
 * Wraps the agent list with a success flag. Each entry is an AgentWithUser.
 */
package com.example.okoamkenya.network

import com.google.gson.annotations.SerializedName

data class AgentsResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("agents") val agents: List<AgentWithUser>
)
