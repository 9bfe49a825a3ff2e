package com.example.okoamkenya.ui.admin.agents

/**
 * Private to this file, so only code in this file can create or read it.
 */
private data class AgentStats(
    val total: Int,
    val active: Int,
    val pending: Int,
    val commissionsPaid: Double
)
