/*
 * Reply to recording a payment: a success flag, a message and a PaymentInfo read from the payment
 * key.
 */
package com.example.okoamkenya.model.payments

import com.google.gson.annotations.SerializedName

data class RecordPaymentResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("payment") val payment: PaymentInfo
)
