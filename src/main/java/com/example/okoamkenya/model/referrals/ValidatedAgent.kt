/*
 * Agent details from a code check reply, with id and name declared non-null and businessName and
 * county optional.
 */
package com.example.okoamkenya.model.referrals

import com.google.gson.annotations.SerializedName

data class ValidatedAgent(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("businessName") val businessName: String? = null,
    @SerializedName("county") val county: String? = null
)
