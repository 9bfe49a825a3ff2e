/*
 * Lists the states a loan can be in; Gson reads and writes each constant as its exact uppercase
 * name.
 */
package com.example.okoamkenya.model.loans

import com.google.gson.annotations.SerializedName

enum class LoanStatus {
    @SerializedName("ACTIVE") ACTIVE,
    @SerializedName("PAID") PAID,
    @SerializedName("DEFAULTED") DEFAULTED,
    @SerializedName("WRITTEN_OFF") WRITTEN_OFF
}
