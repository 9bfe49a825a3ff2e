/*
 * Picks an icon and a pair of theme colors for each notification type and draws them as a round
 * badge. A private extension on AppNotificationType maps the type to a small style holder.
 * NotificationIcon turns that holder into a tinted icon on a filled circle.
 */
package com.example.okoamkenya.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.data.AppNotificationType
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Bundles the glyph, its tint and the circle fill so the mapping can return one value; it is
 * private to this file.
 */
private data class NotificationStyle(
    val icon: ImageVector,
    val iconColor: Color,
    val bgColor: Color,
)

/** Good news green, action needed orange, refusals red, queues and the rest blue. */
@Composable
private fun AppNotificationType.style(): NotificationStyle {
    /**
     * Reading the theme colors is why this function is composable, so it can only run during
     * composition, as it does from NotificationIcon.
     */
    val c = OkoaMkenyaTheme.colors
    /**
     * The when has no else branch, so adding an AppNotificationType value stops compilation until
     * that value gets a style here.
     */
    return when (this) {
        AppNotificationType.LOAN_APPROVED -> NotificationStyle(Icons.Default.CheckCircle, c.success, c.successLight)
        AppNotificationType.LOAN_DISBURSED -> NotificationStyle(Icons.Default.Payments, c.success, c.successLight)
        AppNotificationType.LOAN_REJECTED -> NotificationStyle(Icons.Default.Cancel, c.error, c.errorLight)
        AppNotificationType.CONSENT_REQUIRED -> NotificationStyle(Icons.Default.HowToReg, c.warning, c.warningLight)
        // Expiring consent and due payments share the timer glyph with the error colors, the same
        // pair a rejected loan uses.
        AppNotificationType.CONSENT_EXPIRING, AppNotificationType.PAYMENT_DUE -> NotificationStyle(Icons.Default.Timer, c.error, c.errorLight)
        AppNotificationType.DOCUMENTS_PENDING -> NotificationStyle(Icons.Default.Description, c.warning, c.warningLight)
        // Six review, document-readiness and submission types share one style: the assignment
        // glyph with the info colors.
        AppNotificationType.ADMIN_REVIEW_REQUIRED, AppNotificationType.ADMIN_DOCS_READY, AppNotificationType.ADMIN_DISBURSEMENT_PENDING,
        AppNotificationType.AGENT_REVIEW_REQUIRED, AppNotificationType.AGENT_REVIEW, AppNotificationType.APPLICATION_SUBMITTED ->
            NotificationStyle(Icons.Default.Assignment, c.info, c.infoLight)
        AppNotificationType.GENERAL -> NotificationStyle(Icons.Default.Notifications, c.info, c.infoLight)
    }
}

/** The round icon at the start of a notification row. */
@Composable
internal fun NotificationIcon(type: AppNotificationType) {
    val style = type.style()
    // Clipping to a circle before drawing the background makes the fill round rather than square.
    Box(Modifier.size(40.dp).clip(CircleShape).background(style.bgColor), contentAlignment = Alignment.Center) {
        // The 8 dp padding around the icon's default 24 dp size gives 8 + 24 + 8 = 40 dp, which
        // fills the box; the null content description leaves the icon out of accessibility
        // announcements.
        Icon(style.icon, contentDescription = null, tint = style.iconColor, modifier = Modifier.padding(8.dp))
    }
}
