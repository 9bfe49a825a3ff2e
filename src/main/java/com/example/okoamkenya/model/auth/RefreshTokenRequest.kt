/*
 * Body of the refresh-token route, carrying the refresh token under the JSON key refreshToken.
 */
package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest(
    @SerializedName("refreshToken") val refreshToken: String
)
