/*
 * Gson fills this from a token reply: success flag, access token, refresh token.
 */
package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

data class TokenResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("refreshToken") val refreshToken: String
)
