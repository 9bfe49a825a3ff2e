/*
 * Mirrors CreateGuarantorRequest: name, phone and national ID are required; other fields default
 * to null, isPrimary to false.
 */
package com.example.okoamkenya.model.users.guarantors

data class UpdateGuarantorRequest(
    val name: String,
    val phone: String,
    val nationalId: String,
    val relationship: String? = null,
    val address: String? = null,
    val email: String? = null,
    val nickname: String? = null,
    val isPrimary: Boolean = false
)
