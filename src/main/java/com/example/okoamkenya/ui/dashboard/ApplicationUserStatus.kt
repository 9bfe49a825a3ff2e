package com.example.okoamkenya.ui.dashboard

/**
 * User-friendly status translation
 */
data class ApplicationUserStatus(
    val displayStatus: String,
    val description: String,
    val nextAction: String?,
    val actionType: ApplicationActionType,
    val progress: Int,
    val statusColor: StatusColor,
    val isActionable: Boolean
)
