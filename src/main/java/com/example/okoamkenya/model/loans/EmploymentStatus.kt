/*
 * Employment statuses, which Gson maps to and from JSON strings identical to each constant's name.
 */
package com.example.okoamkenya.model.loans

import com.google.gson.annotations.SerializedName

enum class EmploymentStatus {
    @SerializedName("EMPLOYED") EMPLOYED,
    @SerializedName("SELF_EMPLOYED") SELF_EMPLOYED,
    @SerializedName("UNEMPLOYED") UNEMPLOYED,
    @SerializedName("RETIRED") RETIRED
}
