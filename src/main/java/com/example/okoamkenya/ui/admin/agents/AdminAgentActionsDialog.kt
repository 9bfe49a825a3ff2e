package com.example.okoamkenya.ui.admin.agents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.model.referrals.AgentProfile
import com.example.okoamkenya.model.referrals.AgentStatus
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

private enum class ActionStep { MENU, SUSPEND, RATE }

@Composable
private fun Action(label: String, onClick: () -> Unit) =
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label) }

/**
 * The admin's actions on one agent. The status decides which are offered: verify while pending,
 * suspend while active or pending, reactivate while suspended or inactive, deactivate unless
 * inactive; the commission rate can always be changed. Suspending asks for a reason and the
 * rate step for a percentage; each action closes the dialog.
 */
@Composable
fun AdminAgentActionsDialog(
    agent: AgentProfile,
    onVerify: () -> Unit,
    onSuspend: (String) -> Unit,
    onReactivate: () -> Unit,
    onDeactivate: () -> Unit,
    onRateChange: (Double) -> Unit,
    onDismiss: () -> Unit
) {
    var step by remember { mutableStateOf(ActionStep.MENU) }
    var reason by remember { mutableStateOf("") }
    var rate by remember { mutableStateOf(agent.commissionRate.toString()) }
    val status = agent.status

    fun act(action: () -> Unit) {
        action()
        onDismiss()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Agent ${agent.referralCode}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (step) {
                    ActionStep.MENU -> {
                        if (status == AgentStatus.PENDING_VERIFICATION) Action("Verify Agent") { act(onVerify) }
                        if (status == AgentStatus.ACTIVE || status == AgentStatus.PENDING_VERIFICATION) {
                            Action("Suspend Agent") { step = ActionStep.SUSPEND }
                        }
                        if (status == AgentStatus.SUSPENDED || status == AgentStatus.INACTIVE) {
                            Action("Reactivate Agent") { act(onReactivate) }
                        }
                        if (status != AgentStatus.INACTIVE) Action("Deactivate Agent") { act(onDeactivate) }
                        Action("Change Commission Rate") { step = ActionStep.RATE }
                    }
                    ActionStep.SUSPEND -> OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it },
                        label = { Text("Reason for suspension") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    ActionStep.RATE -> OutlinedTextField(
                        value = rate,
                        onValueChange = { rate = it },
                        label = { Text("Commission rate (%)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        isError = rate.toDoubleOrNull() == null,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        },
        confirmButton = {
            when (step) {
                ActionStep.MENU -> {}
                ActionStep.SUSPEND -> TextButton(
                    onClick = { act { onSuspend(reason.trim()) } },
                    enabled = reason.isNotBlank()
                ) { Text("Suspend", color = OkoaMkenyaTheme.colors.error) }
                ActionStep.RATE -> TextButton(
                    onClick = { rate.toDoubleOrNull()?.let { value -> act { onRateChange(value) } } },
                    enabled = rate.toDoubleOrNull() != null
                ) { Text("Update Rate") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
