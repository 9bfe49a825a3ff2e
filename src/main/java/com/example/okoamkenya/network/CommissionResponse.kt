/*
 * Gson-mapped reply with a success flag, a message and a Commission, each read from the JSON key
 * of the same name.
 */
package com.example.okoamkenya.network

import com.example.okoamkenya.model.referrals.Commission
import com.google.gson.annotations.SerializedName

data class CommissionResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("commission") val commission: Commission
)
