package com.example.okoamkenya.model.referrals

import com.example.okoamkenya.model.auth.User
import com.google.gson.annotations.SerializedName

/**
 * userId is the referred user's id; user is null when the server does not embed it.
 */
data class Referral(
    @SerializedName("id") val id: String,
    @SerializedName("userId") val userId: String,
    @SerializedName("user") val user: User? = null
)
