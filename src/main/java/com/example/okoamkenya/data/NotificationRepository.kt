/*
 * Declares suspend calls to fetch notifications, mark one or all read, and count unread.
 */
package com.example.okoamkenya.data

interface NotificationRepository {
    suspend fun getNotifications(): Result<List<AppNotification>>
    suspend fun markAsRead(notificationId: String)
    suspend fun markAllAsRead()
    suspend fun getUnreadCount(): Int
}
