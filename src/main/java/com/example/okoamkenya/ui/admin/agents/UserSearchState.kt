package com.example.okoamkenya.ui.admin.agents

// ─────────────────────────────────────────────────────────────────────────────
// DATA MODELS
// ─────────────────────────────────────────────────────────────────────────────
data class UserSearchState(
    val isSearching: Boolean = false,
    val results:   List<UserSearchResult> = emptyList(),
    val error:     String? = null
)
