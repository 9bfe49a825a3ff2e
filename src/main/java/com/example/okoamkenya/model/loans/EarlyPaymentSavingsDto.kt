/*
 * Holds early-payment savings figures read by Gson from JSON keys of the same names, and converts
 * them into EarlyPaymentSavings.
 */
package com.example.okoamkenya.model.loans

import com.google.gson.annotations.SerializedName

data class EarlyPaymentSavingsDto(
    @SerializedName("daysEarly") val daysEarly: Int,
    @SerializedName("discountPercentage") val discountPercentage: Double,
    @SerializedName("interestSaved") val interestSaved: Double,
    @SerializedName("totalPayable") val totalPayable: Double,
    @SerializedName("originalTotal") val originalTotal: Double
) {
    /**
     * Copies each field one-for-one without rounding or checks, so the values reach
     * EarlyPaymentSavings exactly as parsed.
     */
    fun toModel(): EarlyPaymentSavings {
        return EarlyPaymentSavings(
            daysEarly = daysEarly,
            discountPercentage = discountPercentage,
            interestSaved = interestSaved,
            totalPayable = totalPayable,
            originalTotal = originalTotal
        )
    }
}
