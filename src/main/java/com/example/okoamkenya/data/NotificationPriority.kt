/*
 * Ranks notifications by urgency in three levels: high, medium and low.
 */
package com.example.okoamkenya.data

enum class NotificationPriority {
    HIGH, MEDIUM, LOW
}
