/*
 * Reply body holding only a success flag and a message text.
 */
package com.example.okoamkenya.network

data class CreateReferralResponse(
    val success: Boolean,
    val message: String
)
