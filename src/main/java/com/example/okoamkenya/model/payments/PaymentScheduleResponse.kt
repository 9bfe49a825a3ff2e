/*
 * Wraps a schedule reply: a success flag plus the installment list, kept in JSON order.
 */
package com.example.okoamkenya.model.payments

import com.google.gson.annotations.SerializedName

data class PaymentScheduleResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("schedule") val schedule: List<PaymentScheduleItem>
)
