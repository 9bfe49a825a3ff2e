/*
 * Wraps a commission summary with the success flag the JSON response carries.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class CommissionSummaryResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("summary") val summary: CommissionSummary
)
