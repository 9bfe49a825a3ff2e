/*
 * Gson body for login, sending one email-or-phone identifier field with the password.
 */
package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("emailOrPhone") val emailOrPhone: String,
    @SerializedName("password") val password: String
)
