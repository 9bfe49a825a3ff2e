package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

// --- REQUEST BODIES ---

data class GoogleAuthRequest(
    @SerializedName("idToken") val idToken: String,
    @SerializedName("referralCode") val referralCode: String? = null
)
