/*
 * Request body for promoting a user to agent. Every field is nullable and defaults to null, so
 * callers can set only the values they have.
 */
package com.example.okoamkenya.network

import com.google.gson.annotations.SerializedName

data class PromoteToAgentRequest(
    @SerializedName("commissionRate")
    val commissionRate: Double? = null,
    @SerializedName("minimumRepaymentPercentage")
    val minimumRepaymentPercentage: Double? = null,
    @SerializedName("businessName")
    val businessName: String? = null,
    @SerializedName("county")
    val county: String? = null,
    @SerializedName("town")
    val town: String? = null
)
