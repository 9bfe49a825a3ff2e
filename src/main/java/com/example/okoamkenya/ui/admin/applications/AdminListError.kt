package com.example.okoamkenya.ui.admin.applications

/**
 * A separate type from AdminDetailError; held as error in AdminApplicationsUiState.
 */
sealed class AdminListError {
    object Offline:           AdminListError()
    object SessionExpired:    AdminListError()
    data class Generic(val message: String): AdminListError()
}
