/*
 * Requires name, phone and national ID; every other field defaults to null, and isPrimary to
 * false.
 */
package com.example.okoamkenya.model.users.guarantors

data class CreateGuarantorRequest(
    val name: String,
    val phone: String,
    val nationalId: String,
    val relationship: String? = null,
    val address: String? = null,
    val email: String? = null,
    val nickname: String? = null,
    val isPrimary: Boolean = false
)
