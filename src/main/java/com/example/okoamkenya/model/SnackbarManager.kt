/*
 * Holds the app's pending snackbar messages as a StateFlow list; a reader shows them and calls
 * setMessageShown to drop each one.
 */
package com.example.okoamkenya.model

import androidx.annotation.StringRes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A queued snackbar message: id tells queued messages apart, messageId is the string resource.
 */
data class Message(val id: Long, @StringRes val messageId: Int)

/**
 * App-wide queue of snackbar messages. A message stays queued until setMessageShown removes it.
 */
object SnackbarManager {
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    fun setMessageShown(messageId: Long) {
        // update retries on contention, so concurrent removals are not lost. Every message with
        // that id is removed, and an unknown id leaves the list unchanged.
        _messages.update { currentMessages -> currentMessages.filterNot { it.id == messageId } }
    }
}
