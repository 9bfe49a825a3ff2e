package com.example.okoamkenya.ui.admin.agents

/**
 * Agent counts and commission total computed from a loaded agent list.
 */
data class AgentStats(
    val total: Int,
    val active: Int,
    val pending: Int,
    val commissionsEarned: Double
)
