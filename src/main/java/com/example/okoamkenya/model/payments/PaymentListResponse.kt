package com.example.okoamkenya.model.payments

import com.google.gson.annotations.SerializedName

/**
 * Payment List Response
 */
data class PaymentListResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("payments") val payments: List<PaymentInfo>,
    @SerializedName("total") val total: Int
)
