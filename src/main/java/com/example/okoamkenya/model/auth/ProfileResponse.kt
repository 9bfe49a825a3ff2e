/*
 * Gson maps a profile reply's success flag and nested User object here.
 */
package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

data class ProfileResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("user") val user: User
)
