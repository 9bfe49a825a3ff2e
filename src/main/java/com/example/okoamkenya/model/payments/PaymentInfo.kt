/*
 * Holds one payment record as Gson maps it from JSON, with each property bound to the key named in
 * its @SerializedName. The nullable properties (external reference, amount breakdown, later
 * timestamps, error message) may be absent or null in the payload.
 */
package com.example.okoamkenya.model.payments

import com.google.gson.annotations.SerializedName

/**
 * Amounts are Double and timestamps stay as raw strings; nothing here parses or checks them, so
 * callers must interpret status, method and type themselves.
 */
data class PaymentInfo(
    @SerializedName("id") val id: String,
    @SerializedName("paymentNumber") val paymentNumber: String,
    @SerializedName("loanId") val loanId: String,
    @SerializedName("amount") val amount: Double,
    @SerializedName("method") val method: String,
    @SerializedName("status") val status: String,
    @SerializedName("type") val type: String,
    @SerializedName("externalReference") val externalReference: String?,
    @SerializedName("principalAmount") val principalAmount: Double?,
    @SerializedName("interestAmount") val interestAmount: Double?,
    @SerializedName("penaltyAmount") val penaltyAmount: Double?,
    @SerializedName("createdAt") val createdAt: String,
    @SerializedName("processedAt") val processedAt: String?,
    @SerializedName("completedAt") val completedAt: String?,
    @SerializedName("failedAt") val failedAt: String?,
    @SerializedName("errorMessage") val errorMessage: String?
)
