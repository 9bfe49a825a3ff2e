/*
 * After a successful agent action, shows any success message as a short snackbar and then
 * refreshes; otherwise does nothing.
 */
package com.example.okoamkenya.ui.admin.agents

import androidx.compose.material3.SnackbarDuration
import androidx.compose.runtime.State
import unnamed.AppScaffoldState

suspend fun showActionResult(
    viewModel: AdminAgentDetailViewModel,
    uiState: State<AdminAgentDetailUiState>,
    scaffoldState: AppScaffoldState
) {
    if (uiState.value.actionSuccess) {
        uiState.value.successMessage?.let { msg ->
            scaffoldState.snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Short)
        }
        // Runs once showSnackbar returns on dismissal, or at once when successMessage is null.
        viewModel.refresh()
    }
}
