/*
 * Search result: success flag, matching users, and their count.
 */
package com.example.okoamkenya.network

data class SearchUsersResponse(
    val success: Boolean,
    val users: List<UserSearchDto>,
    val count: Int
)
