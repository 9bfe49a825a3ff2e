package com.example.okoamkenya.model.payments

import com.google.gson.annotations.SerializedName

// Payment Models
data class RecordPaymentRequest(
    @SerializedName("loanId") val loanId: String,
    @SerializedName("amount") val amount: Double,
    @SerializedName("method") val method: String,
    @SerializedName("reference") val reference: String?,
    @SerializedName("notes") val notes: String?
)
