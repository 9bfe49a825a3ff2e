package com.example.okoamkenya.model.disbursement

/**
 * The borrower as embedded in a pending disbursement.
 */
data class UserInfo(
    val id: String,
    val fullName: String,
    val email: String,
    val phoneNumber: String
)
