/*
 * Holds the notification list and its unread count in one state flow, and keeps the two in step
 * after loads and read marks. A load starts in init, and each new load cancels the one still
 * running, so only the latest result reaches the state. Read marks go to the repository first and
 * are then copied into the local list, with the unread count recounted from the updated list. The
 * screen consumes the session-expired and error fields and resets them through
 * onSessionExpiredHandled and clearError.
 */
package com.example.okoamkenya.ui.loans.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.okoamkenya.data.AppNotification
import com.example.okoamkenya.data.NotificationRepository
import com.example.okoamkenya.domain.exceptions.AuthException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State of the notifications screen. unreadCount counts the loaded notifications not yet read.
 */
data class NotificationUiState(
    val notifications: List<AppNotification> = emptyList(),
    val unreadCount: Int = 0,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val sessionExpired: Boolean = false
)

/**
 * Loads the in-app notifications, which the repository builds from applications and consents and
 * keeps read marks for. The list keeps the repository's order (unread first, then priority, then
 * newest).
 */
class NotificationViewModel(
    private val notificationRepository: NotificationRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(NotificationUiState())
    val uiState: StateFlow<NotificationUiState> = _uiState.asStateFlow()

    /**
     * Holds the running load so the next call can cancel it.
     */
    private var loadJob: Job? = null

    init {
        loadNotifications()
    }

    fun loadNotifications() = load(refreshing = false)

    /**
     * Uses isRefreshing rather than isLoading, so the current list stays shown.
     */
    fun refresh() = load(refreshing = true)

    private fun load(refreshing: Boolean) {
        // Cancelling the previous job stops an older response from overwriting a newer one, for
        // example when the user pulls to refresh twice in quick succession.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update {
                // The full loader shows only for a plain load while the list is still empty; any
                // reload over an existing list keeps it visible. Each load also clears the
                // previous error.
                it.copy(isLoading = !refreshing && it.notifications.isEmpty(), isRefreshing = refreshing, error = null)
            }
            // getNotifications returns a Result. A cancellation wrapped in a failure is rethrown,
            // so a load cancelled by a newer one ends without writing an error.
            notificationRepository.getNotifications()
                .onSuccess { list ->
                    _uiState.update {
                        it.copy(
                            notifications = list,
                            unreadCount = list.count { n -> !n.isRead },
                            isLoading = false,
                            isRefreshing = false
                        )
                    }
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    // An expired or missing session sets sessionExpired and leaves error null, so
                    // the screen navigates instead of showing a message.
                    val expired = e == AuthException.SessionExpired || e == AuthException.Unauthenticated
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            sessionExpired = expired,
                            error = if (expired) null else e.message ?: "Failed to load notifications"
                        )
                    }
                }
        }
    }

    fun markAsRead(notificationId: String) {
        viewModelScope.launch {
            notificationRepository.markAsRead(notificationId)
            // The local copy changes only after the repository call returns. For example, with 3
            // unread, marking one gives 2. An id that matches nothing leaves the list and the
            // count unchanged.
            _uiState.update { state ->
                val list = state.notifications.map { if (it.id == notificationId) it.copy(isRead = true) else it }
                state.copy(notifications = list, unreadCount = list.count { !it.isRead })
            }
        }
    }

    fun markAllAsRead() {
        viewModelScope.launch {
            notificationRepository.markAllAsRead()
            _uiState.update { state ->
                state.copy(notifications = state.notifications.map { it.copy(isRead = true) }, unreadCount = 0)
            }
        }
    }

    fun onSessionExpiredHandled() {
        _uiState.update { it.copy(sessionExpired = false) }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }
}
