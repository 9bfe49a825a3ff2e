/*
 * Copies a User's fields into a UserProfile for ID verification, mapping phoneNumber to phone.
 */
package com.example.okoamkenya.model.loans.documents.idinfo

import com.example.okoamkenya.model.auth.User

fun User.toUserProfile() = UserProfile(
    nationalId  = nationalId,
    fullName    = fullName,
    dateOfBirth = dateOfBirth,
    email       = email,
    phone       = phoneNumber
)
