/*
 * Gson model of an agent user's name, email and phone, with annotated keys matching the property
 * names.
 */
package com.example.okoamkenya.network

import com.google.gson.annotations.SerializedName

data class AgentUserInfo(
    @SerializedName("fullName") val fullName: String,
    @SerializedName("email") val email: String,
    @SerializedName("phoneNumber") val phoneNumber: String
)
