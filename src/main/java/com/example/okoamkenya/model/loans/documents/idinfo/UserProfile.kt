/*
 * Applicant details that verifyUserID compares with an extracted ID card.
 */
package com.example.okoamkenya.model.loans.documents.idinfo

data class UserProfile(
    val nationalId: String?,
    val fullName:   String?,
    val dateOfBirth: String?,
    val email:      String?,
    val phone:      String?
)
