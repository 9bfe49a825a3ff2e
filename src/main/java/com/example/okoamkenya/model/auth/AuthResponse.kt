package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

/**
 * Returned by login, register and Google sign-in. profileCompleted is false when a Google
 * account still lacks a phone number.
 */
data class AuthResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("refreshToken") val refreshToken: String,
    @SerializedName("user") val user: User,
    @SerializedName("profileCompleted") val profileCompleted: Boolean
)
