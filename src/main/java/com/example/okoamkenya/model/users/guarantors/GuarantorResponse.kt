/*
 * Pairs a success flag with a single SavedGuarantor record.
 */
package com.example.okoamkenya.model.users.guarantors

data class GuarantorResponse(
    val success: Boolean,
    val guarantor: SavedGuarantor
)
