package com.example.okoamkenya.ui.admin.agents

/**
 * Lightweight user result returned by admin user search.
 */
data class UserSearchResult(
    val id:          String,
    val fullName:    String,
    val email:       String,
    val phoneNumber: String,
    val isAgent:     Boolean,
    val isAdmin:     Boolean
)
