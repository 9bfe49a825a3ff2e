/*
 * Holds one installment of a payment schedule, filled by Gson from JSON with each property bound
 * to its SerializedName key.
 */
package com.example.okoamkenya.model.payments

import com.google.gson.annotations.SerializedName

/**
 * Nothing is derived here, so totalAmount, remainingAmount and outstandingBalance are only as
 * consistent as the JSON sent; only paidAt is nullable.
 */
data class PaymentScheduleItem(
    @SerializedName("id") val id: String,
    @SerializedName("installmentNumber") val installmentNumber: Int,
    @SerializedName("dueDate") val dueDate: String,
    @SerializedName("principalAmount") val principalAmount: Double,
    @SerializedName("interestAmount") val interestAmount: Double,
    @SerializedName("totalAmount") val totalAmount: Double,
    @SerializedName("paidAmount") val paidAmount: Double,
    @SerializedName("penaltyAmount") val penaltyAmount: Double,
    @SerializedName("remainingAmount") val remainingAmount: Double,
    @SerializedName("outstandingBalance") val outstandingBalance: Double,
    @SerializedName("status") val status: String,
    @SerializedName("paidAt") val paidAt: String?
)
