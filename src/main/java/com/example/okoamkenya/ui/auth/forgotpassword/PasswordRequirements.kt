/*
 * Shows a checklist of password rules, each marked met or not by testing the current new password
 * held in the shared ui state. Every check runs again on each recomposition, so the list follows
 * typing without keeping state of its own.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

internal class PasswordRequirements(
    private val uiState: State<ResetPasswordUiState>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Password must contain:",
                style = MaterialTheme.typography.bodySmall.copy(
                    color = OkoaMkenyaTheme.colors.textPrimary,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(modifier = Modifier.height(8.dp))
            
            // Length counts UTF-16 chars: "Abc12345" has 8 and passes, while "Abc1234" has 7 and
            // fails.
            PasswordRequirement(
                text = "At least 8 characters",
                met = uiState.value.newPassword.length >= 8
            )
            // Both case checks use Unicode letter case, so letters outside A-Z, such as accented
            // ones, also count.
            PasswordRequirement(
                text = "Uppercase letter (A-Z)",
                met = uiState.value.newPassword.any { it.isUpperCase() }
            )
            PasswordRequirement(
                text = "Lowercase letter (a-z)",
                met = uiState.value.newPassword.any { it.isLowerCase() }
            )
            PasswordRequirement(
                text = "Number (0-9)",
                met = uiState.value.newPassword.any { it.isDigit() }
            )
            // Any char that is neither a letter nor a digit counts, a space included. For
            // "Abc12345!" the ! meets this rule, while an empty password meets none of the five.
            PasswordRequirement(
                text = "Special character (!@#$...)",
                met = uiState.value.newPassword.any { !it.isLetterOrDigit() }
            )
        }
    }
}
