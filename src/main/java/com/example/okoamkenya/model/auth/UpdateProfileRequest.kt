package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

/**
 * Gson omits null fields, so a null value leaves that field unchanged on the server.
 */
data class UpdateProfileRequest(
    @SerializedName("firstName") val firstName: String? = null,
    @SerializedName("lastName") val lastName: String? = null,
    @SerializedName("nationalId") val nationalId: String? = null,
    @SerializedName("dateOfBirth") val dateOfBirth: String? = null,
    @SerializedName("gender") val gender: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("county") val county: String? = null,
    @SerializedName("monthlyIncome") val monthlyIncome: Double? = null,
    @SerializedName("employmentStatus") val employmentStatus: String? = null,
    @SerializedName("employer") val employer: String? = null,
    @SerializedName("occupation") val occupation: String? = null,
    @SerializedName("nextOfKinName") val nextOfKinName: String? = null,
    @SerializedName("nextOfKinPhone") val nextOfKinPhone: String? = null,
    @SerializedName("nextOfKinRelationship") val nextOfKinRelationship: String? = null,
    @SerializedName("bankName") val bankName: String? = null,
    @SerializedName("accountNumber") val accountNumber: String? = null,
    @SerializedName("accountName") val accountName: String? = null
)
