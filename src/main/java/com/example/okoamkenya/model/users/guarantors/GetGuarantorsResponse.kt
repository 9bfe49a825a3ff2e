/*
 * Pairs a success flag with a list of SavedGuarantor records.
 */
package com.example.okoamkenya.model.users.guarantors

data class GetGuarantorsResponse(
    val success: Boolean,
    val guarantors: List<SavedGuarantor>
)
