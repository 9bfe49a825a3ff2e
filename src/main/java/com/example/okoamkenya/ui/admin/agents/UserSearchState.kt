package com.example.okoamkenya.ui.admin.agents

// ─────────────────────────────────────────────────────────────────────────────
// DATA MODELS
// ─────────────────────────────────────────────────────────────────────────────
data class UserSearchState(
    val isLoading: Boolean = false,
    val users:     List<UserSearchResult> = emptyList(),
    val error:     String? = null
)
