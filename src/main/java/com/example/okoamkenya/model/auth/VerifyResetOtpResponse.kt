package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

/**
 * A 2xx reply still has to carry verified = true before the reset may go on.
 */
data class VerifyResetOtpResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("verified") val verified: Boolean
)
