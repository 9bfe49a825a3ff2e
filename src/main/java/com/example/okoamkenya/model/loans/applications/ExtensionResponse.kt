/*
 * Reports an extension outcome; newExpiryDate and daysExtended are nullable, so callers must
 * handle their absence.
 */
package com.example.okoamkenya.model.loans.applications

data class ExtensionResponse(
    val success: Boolean,
    val message: String,
    val newExpiryDate: String?,
    val daysExtended: Int?
)
