package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

// Response for resetPassword
data class ResetPasswordResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String
)
