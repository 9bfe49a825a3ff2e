/*
 * Lists a loan product's lifecycle states, each bound by Gson to the same uppercase JSON name.
 */
package com.example.okoamkenya.model.loans.products

import com.google.gson.annotations.SerializedName

enum class LoanProductStatus {
    @SerializedName("ACTIVE")
    ACTIVE,
    @SerializedName("INACTIVE")
    INACTIVE,
    @SerializedName("DRAFT")
    DRAFT
}
