package com.example.okoamkenya.ui.dashboard

/**
 * User-friendly status translation
 */
data class ApplicationUserStatus(
    val label: String,
    val description: String,
    val nextStep: String?,
    val actionType: ApplicationActionType,
    val progressPercent: Int,
    val color: StatusColor,
    val isActionRequired: Boolean
)
