package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

// --- RESPONSE BODIES ---

data class MessageResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String
)
