/*
 * Runs the email verification step of sign-up: on entry it asks the view model to send a one-time
 * code to the given address, then renders whatever the view model's uiState currently says. The
 * card area switches between a success message, a sending spinner and the code form, and the form
 * calls verifyOtp by itself once six digits are in. Errors from the state go to a snackbar and are
 * cleared only after it closes. When isVerified turns true the screen waits one second and then
 * calls onVerificationComplete. ResendSection is a stateless row that turns the countdown and
 * resend flags from the same state into either a timer or a resend link.
 */
package com.example.okoamkenya.ui.auth.verification

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import kotlinx.coroutines.delay
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * Callers supply the address and two exits; the default viewModel comes from the app's factory and
 * is scoped to the nearest ViewModelStoreOwner, so it outlives recomposition and keeps otpCode and
 * the flags between frames.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmailVerificationScreen(
    email: String,
    onVerificationComplete: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: EmailVerificationViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // Each new emission of the flow recomposes this function, and every branch below reads its
    // fields from this single snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // Used only to drop focus, and with it the soft keyboard, each time a verification is started
    // from the form.
    val focusManager = LocalFocusManager.current

    // Send OTP when screen opens
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs when the screen enters composition and not on later
        // recompositions; a configuration change that rebuilds the composition runs it again,
        // while the view model persists.
        viewModel.sendOtp(email)
    }

    // Continue once verification completes
    LaunchedEffect(uiState.isVerified) {
        // The effect restarts whenever isVerified changes, so if it flips back to false within the
        // second, the running coroutine is cancelled and onVerificationComplete is never called;
        // leaving composition cancels it the same way.
        if (uiState.isVerified) {
            // One second (1000 ms) keeps the success branch below on screen before the caller
            // navigates away.
            delay(1000)
            onVerificationComplete()
        }
    }

    // Its snackbarHostState is shared by the error effect below and the scaffold that draws the
    // snackbar, so both must use this same remembered instance.
    val scaffoldState = rememberAppScaffoldState()

    // Show errors in snackbar
    LaunchedEffect(uiState.error) {
        // showSnackbar suspends until the snackbar closes, so clearError runs only afterwards and
        // the message stays in state while visible; a different error arriving meanwhile restarts
        // the effect, which cancels the current snackbar before its clearError is reached.
        uiState.error?.let { error ->
            scaffoldState.snackbarHostState.showSnackbar(
                message = error,
                duration = SnackbarDuration.Short
            )
            viewModel.clearError()
        }
    }

    // The padding values the scaffold hands to the content are applied to the outer Column, so
    // nothing is drawn under the top bar.
    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        containerColor = OkoaMkenyaTheme.colors.background,
        topBar = {
            TopAppBar(
                title = { },
                actions = {
                    IconButton(onClick = onSkip) {
                        // This close action and the "Skip for now" button at the bottom both call
                        // the same onSkip, so either one leaves the screen without verifying.
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Skip",
                            tint = OkoaMkenyaTheme.colors.onPrimary
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = OkoaMkenyaTheme.colors.primary,
                    titleContentColor = OkoaMkenyaTheme.colors.onPrimary,
                    navigationIconContentColor = OkoaMkenyaTheme.colors.onPrimary,
                    actionIconContentColor = OkoaMkenyaTheme.colors.onPrimary
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header Section
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                OkoaMkenyaTheme.colors.primary,
                                OkoaMkenyaTheme.colors.primaryVariant
                            )
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Stacks the mail icon, the heading and the address, centred inside the 180dp
                // gradient box.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // contentDescription is null because the icon is decorative; the texts beside
                    // it carry the meaning for screen readers.
                    Icon(
                        imageVector = Icons.Default.Email,
                        contentDescription = null,
                        modifier = Modifier.size(80.dp),
                        tint = OkoaMkenyaTheme.colors.onPrimary
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "Check Your Email",
                        style = MaterialTheme.typography.titleLarge.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "We've sent a code to",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary.copy(alpha = 0.9f)
                        )
                    )
                    // Falls back to the route's email until the server's reply fills uiState.email.
                    Text(
                        text = uiState.email ?: email,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }

            // Card content
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (-30).dp)
                    .padding(horizontal = 24.dp),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(
                    containerColor = OkoaMkenyaTheme.colors.cardBackground
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                // The card is drawn 30dp higher through offset, which moves only where it is drawn
                // and not its measured layout, so it overlaps the bottom of the header while the
                // Column keeps its original spacing.
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    // Branch order sets priority: isVerified wins even if isSending is also true,
                    // and the form appears only when neither is set; isVerifying keeps the form on
                    // screen, shows loading on the button, and disables the button until the code
                    // has exactly six digits.
                    when {
                        uiState.isVerified -> {
                            // Success State
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                // The success icon uses the theme's success colour, matching the
                                // heading under it.
                                Icon(
                                    imageVector = Icons.Default.CheckCircle,
                                    contentDescription = null,
                                    modifier = Modifier.size(64.dp),
                                    tint = OkoaMkenyaTheme.colors.success
                                )
                                Text(
                                    text = "Email Verified!",
                                    style = MaterialTheme.typography.titleMedium.copy(
                                        color = OkoaMkenyaTheme.colors.success,
                                        textAlign = TextAlign.Center
                                    )
                                )
                                Text(
                                    text = "Redirecting you to the app...",
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        color = OkoaMkenyaTheme.colors.textSecondary,
                                        textAlign = TextAlign.Center
                                    )
                                )
                            }
                        }

                        // While sending, the form is swapped for a spinner; nothing in this branch
                        // touches otpCode, so whatever the view model holds comes back with the
                        // form.
                        uiState.isSending -> {
                            // Loading State
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                                modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp)
                            ) {
                                CircularProgressIndicator(
                                    color = OkoaMkenyaTheme.colors.primary
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                Text(
                                    text = "Sending verification code...",
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        color = OkoaMkenyaTheme.colors.textSecondary
                                    )
                                )
                            }
                        }

                        else -> {
                            // Normal Verification Form
                            Column(
                                verticalArrangement = Arrangement.spacedBy(20.dp)
                            ) {
                                // OTP Input
                                AuthTextField(
                                    value = uiState.otpCode,
                                    onValueChange = { newValue ->
                                        // Only allow 6 digits
                                        if (newValue.all { it.isDigit() } && newValue.length <= 6) {
                                            // The filter rejects a whole edit rather than trimming
                                            // it: "1234567" (7 characters) or a paste like "123
                                            // 456" is dropped and the field keeps its previous
                                            // value, while an empty string passes because all() on
                                            // no characters is true, so the field can be cleared.
                                            viewModel.onOtpChange(newValue)
                                            // Auto-verify when 6 digits are entered
                                            if (newValue.length == 6) {
                                                // This runs on every edit that brings the length to
                                                // 6, so deleting a digit and typing it again
                                                // verifies again. onOtpChange goes first so the state
                                                // holds the full code when verifyOtp reads it.
                                                viewModel.verifyOtp(email)
                                                // verifyOtp always receives the email parameter of
                                                // this screen, not uiState.email, which only affects
                                                // the displayed address.
                                                focusManager.clearFocus()
                                            }
                                        }
                                    },
                                    label = "Verification Code",
                                    placeholder = "Enter 6-digit code",
                                    leadingIcon = Icons.Default.Pin,
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done,
                                    onImeAction = {
                                        viewModel.verifyOtp(email)
                                        focusManager.clearFocus()
                                    },
                                    isError = uiState.otpError != null,
                                    errorMessage = uiState.otpError
                                )

                                // Verify Button
                                AuthButton(
                                    text = "Verify Email",
                                    onClick = {
                                        viewModel.verifyOtp(email)
                                        focusManager.clearFocus()
                                    },
                                    isLoading = uiState.isVerifying,
                                    enabled = uiState.otpCode.length == 6 && !uiState.isVerifying
                                )

                                // Resend Section
                                ResendSection(
                                    canResend = uiState.canResend,
                                    remainingTime = uiState.resendSeconds,
                                    isResending = uiState.isResending,
                                    onResend = {
                                        viewModel.resendOtp()
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // In a fillMaxSize Column, the weighted spacer takes all leftover height, which pins
            // the skip button to the bottom edge on tall screens.
            Spacer(modifier = Modifier.weight(1f))

            // Skip button at bottom
            TextButton(
                onClick = onSkip,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp)
            ) {
                // A plain TextButton keeps skipping visually lighter than the primary Verify
                // action.
                Text(
                    text = "Skip for now",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = OkoaMkenyaTheme.colors.primary,
                        fontWeight = FontWeight.Medium
                    )
                )
            }
        }
    }
}

/**
 * Holds no state of its own: the caller passes the countdown and flags and handles the click, so
 * the row shows exactly what the screen's uiState says, with no timer here.
 */
@Composable
internal fun ResendSection(
    canResend: Boolean,
    remainingTime: Int,
    isResending: Boolean,
    onResend: () -> Unit
) {
    // Centring the row makes the prompt and the Resend link read as one sentence; the trailing
    // space in "Didn't receive code? " separates them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only canResend decides the branch; remainingTime is shown raw with an "s" suffix, so 75
        // reads "Resend code in 75s", and it is ignored once canResend is true.
        if (!canResend) {
            Text(
                text = "Resend code in ${remainingTime}s",
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = OkoaMkenyaTheme.colors.textSecondary
                )
            )
        } else {
            Text(
                text = "Didn't receive code? ",
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = OkoaMkenyaTheme.colors.textSecondary
                )
            )
            // While a resend is running, the link is replaced by a 16dp spinner, so it cannot be
            // tapped twice, and the row stays about the height of the text.
            if (isResending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = OkoaMkenyaTheme.colors.primary,
                    strokeWidth = 2.dp
                )
            } else {
                // The click is passed through unchanged; the screen wires it to resendOtp() with
                // no address argument, unlike the first sendOtp(email).
                TextButton(onClick = onResend) {
                    Text(
                        text = "Resend",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = OkoaMkenyaTheme.colors.primary,
                            fontWeight = FontWeight.Medium
                        )
                    )
                }
            }
        }
    }
}
