/*
 * Body of the register route, mapped by Gson to the annotated keys.
 */
package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

/**
 * referralCode defaults to null, so callers without a code can leave it out; under Gson's default
 * settings a null value is left out of the JSON.
 */
data class RegisterRequest(
    @SerializedName("firstName") val firstName: String,
    @SerializedName("lastName") val lastName: String,
    @SerializedName("email") val email: String,
    @SerializedName("phoneNumber") val phoneNumber: String,
    @SerializedName("password") val password: String,
    @SerializedName("referralCode") val referralCode: String? = null
)
