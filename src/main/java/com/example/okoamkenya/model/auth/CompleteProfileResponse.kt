package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

/**
 * Completing the profile re-issues both tokens.
 */
data class CompleteProfileResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("refreshToken") val refreshToken: String,
    @SerializedName("user") val user: User
)
