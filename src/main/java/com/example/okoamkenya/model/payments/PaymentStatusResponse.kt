/*
 * Carries a payment status reply: a success flag, a status string and an optional message.
 */
package com.example.okoamkenya.model.payments

import com.google.gson.annotations.SerializedName

data class PaymentStatusResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String?
)
