package com.example.okoamkenya.ui.notifications

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; bundles one notification's icon with its tint and background colour.
 */
private data class NotificationStyle(
    val icon: ImageVector,
    val iconColor: Color,
    val bgColor: Color,
)
