/*
 * Carries a referral code plus metadata whose values may be any type.
 */
package com.example.okoamkenya.data

data class CreateReferralRequest(
    val referralCode: String,
    val metadata: Map<String, Any>
)
