/*
 * Request body of agent profile fields, each mapped to a JSON key by SerializedName, with rates
 * held as Double and payment and location details held as String.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so a caller can use named arguments to set only
 * the fields it supplies.
 */
data class UpdateAgentProfileRequest(
    @SerializedName("commissionRate") val commissionRate: Double? = null,
    @SerializedName("minimumRepaymentPercentage") val minimumRepaymentPercentage: Double? = null,
    @SerializedName("paymentMethod") val paymentMethod: String? = null,
    @SerializedName("mpesaNumber") val mpesaNumber: String? = null,
    @SerializedName("bankName") val bankName: String? = null,
    @SerializedName("accountNumber") val accountNumber: String? = null,
    @SerializedName("accountName") val accountName: String? = null,
    @SerializedName("businessName") val businessName: String? = null,
    @SerializedName("county") val county: String? = null,
    @SerializedName("town") val town: String? = null
)
