/*
 * Renders the body of the email verification card. It reads every value from the
 * `State<EmailVerificationUiState>` on each recomposition and sends user actions to
 * `EmailVerificationViewModel`. While a code is being sent, it shows a spinner and status text.
 * Otherwise it shows the OTP entry form, with a verify button and a resend section. A hint about
 * the spam folder is shown under either branch.
 */
package com.example.okoamkenya.ui.auth.verification

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

@Composable
internal fun ColumnScope.EmailVerificationCardContent(
    email: String,
    uiState: State<EmailVerificationUiState>,
    viewModel: EmailVerificationViewModel,
    focusManager: FocusManager
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When `isSending` is true, the whole OTP form is left out of the composition, so only the
        // spinner and status text appear until sending ends.
        when {
            uiState.value.isSending -> {
                LoadingIndicator()
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "Sending verification code...",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = OkoaMkenyaTheme.colors.textSecondary
                    )
                )
            }

            else -> {
                OtpCodeCard(uiState, viewModel, focusManager, email)
            }
        }

        Spacer(Modifier.height(24.dp))

        EmailVerificationHint()
    }
}

@Composable
private fun LoadingIndicator() {
    CircularProgressIndicator(
        modifier = Modifier.size(48.dp),
        color = OkoaMkenyaTheme.colors.primary
    )
}

/**
 * The same `email` is passed to `verifyOtp` from both the keyboard Done action and the Verify
 * button, so the two paths verify the same address.
 */
@Composable
private fun ColumnScope.OtpCodeCard(
    uiState: State<EmailVerificationUiState>,
    viewModel: EmailVerificationViewModel,
    focusManager: FocusManager,
    email: String
) {
    Text(
        text = "Enter 6-digit code",
        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
        modifier = Modifier.padding(bottom = 16.dp)
    )
    OutlinedTextField(
        value = uiState.value.otpCode,
        onValueChange = { code -> if (code.length <= 6) viewModel.onOtpChange(code) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Verification Code") },
        placeholder = { Text("000000") },
        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
        isError = uiState.value.otpError != null,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done
        ),
        keyboardActions = remember(focusManager, viewModel, email) {
            KeyboardActions(onDone = {
                focusManager.clearFocus()
                viewModel.verifyOtp(email)
            })
        },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = OkoaMkenyaTheme.colors.primary,
            cursorColor = OkoaMkenyaTheme.colors.primary
        )
    )

    // The message appears only while `otpError` is non-null. The same condition marks the field as
    // an error.
    uiState.value.otpError?.let { error ->
        Text(
            text = error,
            style = MaterialTheme.typography.bodySmall,
            color = OkoaMkenyaTheme.colors.error,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 4.dp)
        )
    }

    Spacer(Modifier.height(24.dp))

    Button(
        onClick = remember(viewModel, email) { { viewModel.verifyOtp(email) } },
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = !uiState.value.isVerifying && uiState.value.otpCode.length == 6,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = OkoaMkenyaTheme.colors.primary
        )
    ) {
        // During verification a small spinner takes the place of the label. The button is disabled
        // at the same time, so taps are ignored until `isVerifying` clears.
        if (uiState.value.isVerifying) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        } else {
            Text("Verify")
        }
    }

    Spacer(Modifier.height(16.dp))

    // `resendSeconds` is passed on as `remainingTime`, and the resend lambda is remembered per
    // `viewModel` so `ResendSection` gets a stable callback.
    ResendSection(
        canResend = uiState.value.canResend,
        remainingTime = uiState.value.resendSeconds,
        isResending = uiState.value.isResending,
        onResend = remember(viewModel) { { viewModel.resendOtp() } }
    )
}

/**
 * Shown below both the loading state and the OTP form.
 */
@Composable
private fun EmailVerificationHint() {
    Text(
        text = "Didn't receive the email? Check your spam folder or request a new code.",
        style = MaterialTheme.typography.bodySmall.copy(
            color = OkoaMkenyaTheme.colors.textSecondary
        ),
        textAlign = TextAlign.Center
    )
}
