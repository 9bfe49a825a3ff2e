/*
 * Body of the verify-reset-code route, which checks the email and code pair before the new
 * password is sent.
 */
package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

data class VerifyResetOtpRequest(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String
)
