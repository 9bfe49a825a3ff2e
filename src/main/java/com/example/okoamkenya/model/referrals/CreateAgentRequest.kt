/*
 * Body for creating an agent account. It carries the person's name, contacts and password, the
 * commission rate as a Double, and optional location and business fields.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

/**
 * county, town and businessName default to null, so callers may omit them. The other fields have
 * no defaults and must be passed.
 */
data class CreateAgentRequest(
    @SerializedName("firstName") val firstName: String,
    @SerializedName("lastName") val lastName: String,
    @SerializedName("email") val email: String,
    @SerializedName("phoneNumber") val phoneNumber: String,
    @SerializedName("password") val password: String,
    @SerializedName("commissionRate") val commissionRate: Double,
    @SerializedName("county") val county: String? = null,
    @SerializedName("town") val town: String? = null,
    @SerializedName("businessName") val businessName: String? = null
)
