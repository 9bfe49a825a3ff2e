package com.example.okoamkenya.model.payments

import com.google.gson.annotations.SerializedName

// Request to initiate payment
data class InitiatePaymentRequest(
    @SerializedName("loanId") val loanId: String,
    @SerializedName("amount") val amount: Double,
    @SerializedName("phoneNumber") val phoneNumber: String?,
    @SerializedName("notes") val notes: String?
)
