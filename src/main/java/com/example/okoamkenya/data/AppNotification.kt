package com.example.okoamkenya.data

// Data classes
data class AppNotification(
    val id: String,
    val type: AppNotificationType,
    val priority: NotificationPriority,
    val title: String,
    val message: String,
    val applicationId: String? = null,
    val consentToken: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val actionLabel: String? = null
)
