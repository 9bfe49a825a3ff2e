package com.example.okoamkenya.ui.notifications

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.data.AppNotification
import com.example.okoamkenya.data.AppNotificationType
import com.example.okoamkenya.ui.loans.notifications.NotificationViewModel
import com.example.okoamkenya.ui.profile.ProfileTopBar
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * In-app notifications, unread first. A click marks one read and opens what it is about: loan
 * offers through onNotificationClick (with the notification's type), the borrower's applications,
 * the admin's applications or the agent's review queue.
 */
@Composable
fun NotificationScreen(
    upPress: () -> Unit,
    onNotificationClick: (AppNotificationType) -> Unit,
    onNavigateToMyApplications: () -> Unit,
    onNavigateToAdminApplications: () -> Unit,
    onNavigateToAgentReviewApplications: () -> Unit,
    viewModel: NotificationViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState by viewModel.uiState.collectAsState()

    fun open(n: AppNotification) {
        if (!n.isRead) viewModel.markAsRead(n.id)
        when (n.type) {
            AppNotificationType.ADMIN_REVIEW_REQUIRED, AppNotificationType.ADMIN_DOCS_READY,
            AppNotificationType.ADMIN_DISBURSEMENT_PENDING -> onNavigateToAdminApplications()
            AppNotificationType.AGENT_REVIEW_REQUIRED -> onNavigateToAgentReviewApplications()
            AppNotificationType.LOAN_APPROVED, AppNotificationType.LOAN_REJECTED, AppNotificationType.LOAN_DISBURSED,
            AppNotificationType.DOCUMENTS_PENDING, AppNotificationType.AGENT_REVIEW,
            AppNotificationType.APPLICATION_SUBMITTED -> onNavigateToMyApplications()
            else -> onNotificationClick(n.type)
        }
    }

    AppScaffold(
        snackbarHostState = rememberAppScaffoldState().snackbarHostState,
        topBar = { ProfileTopBar("Notifications", upPress) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${uiState.unreadCount} unread", Modifier.weight(1f), color = OkoaMkenyaTheme.colors.textSecondary)
                TextButton(onClick = viewModel::markAllAsRead, enabled = uiState.unreadCount > 0) { Text("Mark all as read") }
            }
            Box(Modifier.fillMaxSize()) {
                when {
                    uiState.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    uiState.sessionExpired -> Text(
                        "Your session has expired. Please log in again.",
                        Modifier.align(Alignment.Center), color = OkoaMkenyaTheme.colors.error
                    )
                    uiState.error != null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(uiState.error ?: "", color = OkoaMkenyaTheme.colors.error)
                        TextButton(onClick = viewModel::loadNotifications) { Text("Retry") }
                    }
                    uiState.notifications.isEmpty() -> Text(
                        "You're all caught up", Modifier.align(Alignment.Center), color = OkoaMkenyaTheme.colors.textSecondary
                    )
                    else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(uiState.notifications, key = { it.id }) { n -> NotificationRow(n) { open(n) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(n: AppNotification, onClick: () -> Unit) {
    val colors = OkoaMkenyaTheme.colors
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = if (n.isRead) colors.cardBackground else colors.infoLight)
    ) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            NotificationIcon(n.type)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(n.title, fontWeight = if (n.isRead) FontWeight.Normal else FontWeight.Bold, color = colors.textPrimary)
                Text(n.message, style = MaterialTheme.typography.bodySmall, color = colors.textSecondary)
                n.actionLabel?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = colors.primary) }
            }
        }
    }
}
