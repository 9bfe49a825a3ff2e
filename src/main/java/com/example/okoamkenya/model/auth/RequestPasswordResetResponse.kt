package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

// Response for requestPasswordReset
data class RequestPasswordResetResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("expiresIn") val expiresIn: Int,
    @SerializedName("email") val email: String? = null
)
