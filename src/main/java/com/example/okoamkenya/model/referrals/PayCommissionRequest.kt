/*
 * Body for marking a commission paid, giving the payment reference and method as plain strings.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class PayCommissionRequest(
    @SerializedName("paymentReference") val paymentReference: String,
    @SerializedName("paymentMethod") val paymentMethod: String
)
