/*
 * Uses kotlinx.serialization rather than Gson, so the property name email is the JSON key.
 */
package com.example.okoamkenya.model.verification

import kotlinx.serialization.Serializable

@Serializable
data class SendOtpRequest(
    val email: String
)
