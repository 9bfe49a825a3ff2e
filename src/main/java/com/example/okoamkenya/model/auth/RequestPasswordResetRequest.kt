/*
 * Body of the forgot-password route: only the account email is sent.
 */
package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

data class RequestPasswordResetRequest(
    @SerializedName("email") val email: String
)
