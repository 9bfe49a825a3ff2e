/*
 * Minimal reply with a required success flag and a message.
 */
package com.example.okoamkenya.model.loans.review

import kotlinx.serialization.Serializable

@Serializable
data class GenericResponse(
    val success: Boolean,
    val message: String
)
