/*
 * Interest rate methods, which Gson maps to and from JSON strings matching each constant's name.
 */
package com.example.okoamkenya.model.loans

import com.google.gson.annotations.SerializedName

enum class InterestRateType {
    @SerializedName("FLAT") FLAT,
    @SerializedName("REDUCING_BALANCE") REDUCING_BALANCE,
    @SerializedName("TIME_BASED_REDUCING") TIME_BASED_REDUCING
}
