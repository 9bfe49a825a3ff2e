/*
 * Builds the agent-detail top bar actions as a RowScope lambda that reads the profile and
 * verifying flag from the shared uiState. A verify icon appears only for agents pending
 * verification and only sets the caller-owned showVerifyDialog flag, so the caller must show that
 * dialog. The overflow icon opens an actions dialog whose callbacks go straight to view model
 * methods.
 */
package com.example.okoamkenya.ui.admin.agents

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.okoamkenya.model.referrals.AgentStatus

class AdminAgentTopBarActions(
    private val viewModel: AdminAgentDetailViewModel,
    private val uiState: State<AdminAgentDetailUiState>,
    private val showVerifyDialog: MutableState<Boolean>
) {
    @Composable
    fun Actions(): @Composable RowScope.() -> Unit = {
        val state = uiState.value
        val profile = state.profile
        var showActionsDialog by remember { mutableStateOf(false) }

        if (profile != null && profile.status == AgentStatus.PENDING_VERIFICATION) {
            IconButton(
                onClick = { showVerifyDialog.value = true },
                enabled = !state.isVerifying
            ) {
                Icon(Icons.Filled.Verified, contentDescription = "Verify Agent")
            }
        }

        IconButton(onClick = { showActionsDialog = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = "Actions")
        }

        if (showActionsDialog && profile != null) {
            AdminAgentActionsDialog(
                agent = profile,
                onVerify = viewModel::verifyAgent,
                onSuspend = viewModel::suspendAgent,
                onReactivate = viewModel::reactivateAgent,
                onDeactivate = viewModel::deactivateAgent,
                onRateChange = viewModel::updateCommissionRate,
                onDismiss = { showActionsDialog = false }
            )
        }
    }
}
