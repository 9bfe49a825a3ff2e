/*
 * Holds the account record that the server returns in the complete-profile reply and in referrals,
 * mapped by Gson from the annotated keys. Nullable fields may be missing or null in the JSON. The
 * other fields are declared non-null. The getters below have no storage of their own; each access
 * recomputes its value from the stored fields, so a copy() with new names or a new role updates
 * them at once.
 */
package com.example.okoamkenya.model.auth

import com.google.gson.annotations.SerializedName

/**
 * Constructor order matters: searchUsersResult builds a User positionally. fullName and the role
 * flags have no backing field, so they are derived from the stored fields and never serialized.
 */
data class User(
    @SerializedName("id") val id: String,
    @SerializedName("firstName") val firstName: String,
    @SerializedName("lastName") val lastName: String,
    @SerializedName("email") val email: String,
    @SerializedName("phoneNumber") val phoneNumber: String?,
    @SerializedName("nationalId") val nationalId: String?,
    @SerializedName("dateOfBirth") val dateOfBirth: String?,
    @SerializedName("gender") val gender: String?,
    @SerializedName("address") val address: String?,
    @SerializedName("city") val city: String?,
    @SerializedName("county") val county: String?,
    @SerializedName("profileImageUrl") val profileImageUrl: String?,
    @SerializedName("role") val role: String,
    @SerializedName("status") val status: String,
    @SerializedName("emailVerified") val emailVerified: Boolean,
    @SerializedName("phoneVerified") val phoneVerified: Boolean,
    @SerializedName("googleId") val googleId: String?,
    @SerializedName("authProvider") val authProvider: String,
    @SerializedName("profileCompleted") val profileCompleted: Boolean,
    @SerializedName("monthlyIncome") val monthlyIncome: Double?,
    @SerializedName("employmentStatus") val employmentStatus: String?,
    @SerializedName("employer") val employer: String?,
    @SerializedName("occupation") val occupation: String?,
    @SerializedName("nextOfKinName") val nextOfKinName: String?,
    @SerializedName("nextOfKinPhone") val nextOfKinPhone: String?,
    @SerializedName("nextOfKinRelationship") val nextOfKinRelationship: String?,
    @SerializedName("bankName") val bankName: String?,
    @SerializedName("accountNumber") val accountNumber: String?,
    @SerializedName("accountName") val accountName: String?,
    @SerializedName("createdAt") val createdAt: String,
    @SerializedName("updatedAt") val updatedAt: String,
    @SerializedName("usedReferralCode") val usedReferralCode: String?,
    @SerializedName("referredBy") val referredBy: String?,
    @SerializedName("lastLoginAt") val lastLoginAt: String?
) {
    // Joins the two names with one space and trims nothing. For example, firstName "Mary" with an
    // empty lastName gives "Mary " with a trailing space.
    val fullName: String
        get() = "$firstName $lastName"

    // The match is exact and case-sensitive, so a role of "admin" or "Admin" gives false.
    val isAdmin: Boolean
        get() = role == "ADMIN"

    // Like isAdmin, this compares the single role string, so at most one of isAdmin and isAgent is
    // true for a user.
    val isAgent: Boolean
        get() = role == "AGENT"

    // True whenever usedReferralCode is non-null. referredBy is not consulted, so a user with only
    // referredBy set still reads as not referred.
    val isReferred: Boolean
        get() = usedReferralCode != null
}
