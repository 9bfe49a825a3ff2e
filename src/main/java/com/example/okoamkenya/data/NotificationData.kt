/*
 * Holds one notification's type, priority, text and optional action label.
 */
package com.example.okoamkenya.data

data class NotificationData(
    val type: AppNotificationType,
    val priority: NotificationPriority,
    val title: String,
    val message: String,
    val actionLabel: String?
)
