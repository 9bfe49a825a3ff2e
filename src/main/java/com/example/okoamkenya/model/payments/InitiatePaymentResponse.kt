package com.example.okoamkenya.model.payments

import com.google.gson.annotations.SerializedName

// Response from initiating payment
data class InitiatePaymentResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("paymentId") val paymentId: String?,
    @SerializedName("checkoutRequestId") val checkoutRequestId: String?
)
