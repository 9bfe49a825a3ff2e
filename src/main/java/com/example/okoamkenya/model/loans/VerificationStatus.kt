/*
 * Lists verification states; Gson maps each constant to and from its exact uppercase name in JSON.
 */
package com.example.okoamkenya.model.loans

import com.google.gson.annotations.SerializedName

enum class VerificationStatus {
    @SerializedName("PENDING") PENDING,
    @SerializedName("VERIFIED") VERIFIED,
    @SerializedName("FAILED") FAILED,
    @SerializedName("NOT_REQUIRED") NOT_REQUIRED
}
