/*
 * Request body for the profile step; nationalId defaults to null, so callers may omit it.
 */
package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

data class CompleteProfileRequest(
    @SerializedName("phoneNumber") val phoneNumber: String,
    @SerializedName("nationalId") val nationalId: String? = null
)
