/*
 * One user in SearchUsersResponse; field names are the JSON keys, and only role is declared
 * nullable.
 */
package com.example.okoamkenya.network

data class UserSearchDto(
    val id: String,
    val firstName: String,
    val lastName: String,
    val email: String,
    val phoneNumber: String,
    val isAgent: Boolean,
    val isAdmin: Boolean,
    val emailVerified: Boolean,
    val fullName: String,
    val role: String? = null
)
