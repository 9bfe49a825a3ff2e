/*
 * Collects the password-reset code sent to the given email and hands the email and code onward
 * once the view model reports the code verified. All displayed data comes from a single uiState
 * snapshot collected from VerifyResetCodeViewModel. User actions go straight back to that view
 * model: edits to onCodeChange, taps to resendCode and verifyCode, and dialog dismissal to
 * clearError. Navigation is driven by state, not by the button click: a LaunchedEffect watches
 * isVerified and calls onNavigateToResetPassword when it turns true. OtpInput draws the code as
 * six boxes and applies no length or character limit of its own.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.components.ErrorDialog
import com.example.okoamkenya.ui.components.ErrorType
import com.example.okoamkenya.ui.components.LoadingButton
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

// ─────────────────── Main Screen ─────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VerifyResetCodeScreen(
    email: String,
    onNavigateBack: () -> Unit,
    onNavigateToResetPassword: (email: String, code: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: VerifyResetCodeViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // Each new state emitted by the view model recomposes the screen, and every field read below
    // comes from this one snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val scrollState = rememberScrollState()
    // remember keeps the same FocusRequester across recompositions. The effect below and
    // OtpInput's field must share this one instance for the focus request to reach the field.
    val focusRequester = remember { FocusRequester() }

    // Set email and auto-focus
    LaunchedEffect(email) {
        // Keyed on email, so this block runs on first composition and again only if a different
        // email is passed in. It runs after composition, by which time OtpInput has attached
        // focusRequester to its field, so the number keyboard can open without a tap.
        viewModel.setEmail(email)
        focusRequester.requestFocus()
    }

    // Navigate on success
    LaunchedEffect(uiState.isVerified) {
        // The effect also runs on first composition, when isVerified is still false, so this check
        // keeps navigation from firing then. It passes the code from the same snapshot that
        // reported success.
        if (uiState.isVerified) {
            onNavigateToResetPassword(email, uiState.code)
        }
    }

    // Only this state's snackbarHostState is used on this screen.
    val scaffoldState = rememberAppScaffoldState()

    // Error dialog
    uiState.error?.let { errorState ->
        ErrorDialog(
            title = errorState.title,
            message = errorState.message,
            errorType = errorState.type,
            onDismiss = { viewModel.clearError() },
            confirmButtonText = "OK"
        )
    }

    // Error reporting uses two separate fields: uiState.error opens the dialog above, while
    // errorMessage is shown inline in the card and turns the boxes red.
    AppScaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Navigate back"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = OkoaMkenyaTheme.colors.primary,
                    navigationIconContentColor = OkoaMkenyaTheme.colors.onPrimary,
                    titleContentColor = OkoaMkenyaTheme.colors.onPrimary
                )
            )
        },
        snackbarHostState = scaffoldState.snackbarHostState,
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(scrollState)
        ) {
            // Header
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                OkoaMkenyaTheme.colors.primary,
                                OkoaMkenyaTheme.colors.primaryVariant
                            )
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The header shows the email parameter passed to the screen, not a copy held by
                // the view model.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("✉️", fontSize = 56.sp)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "Enter Verification Code",
                        style = MaterialTheme.typography.titleLarge.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "We sent a code to",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary.copy(alpha = 0.8f)
                        )
                    )
                    // The email is rendered in bold on its own line so it stands apart from the
                    // lighter prompt text above it.
                    Text(
                        text = email,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }

            // Card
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
                // The card's -30dp offset moves where it is drawn but not the space it takes in
                // the layout, so it overlaps the header's gradient without pushing content below
                // it.
                Column(modifier = Modifier.padding(28.dp)) {
                    // isLoading for the boxes comes from isVerifying, not uiState.isLoading, so a
                    // resend in progress does not show a spinner inside the code.
                    OtpInput(
                        value = uiState.code,
                        onValueChange = viewModel::onCodeChange,
                        focusRequester = focusRequester,
                        isError = uiState.errorMessage != null,
                        isLoading = uiState.isVerifying,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )

                    // Shown only while errorMessage is non-null. The same condition turns every
                    // box border red above.
                    uiState.errorMessage?.let {
                        Text(
                            text = it,
                            color = OkoaMkenyaTheme.colors.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                    }

                    // uiState.isLoading drives only this button's spinner and enabled state. Both
                    // isLoading being false and canResend being true are required, so a pending
                    // resend or a running countdown each keeps it disabled.
                    TextButton(
                        onClick = viewModel::resendCode,
                        enabled = !uiState.isLoading && uiState.canResend,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    ) {
                        // While loading, the 16dp spinner replaces the label, so the button's
                        // content changes but stays in place.
                        if (uiState.isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = OkoaMkenyaTheme.colors.primary
                            )
                        } else {
                            Text(
                                text = when {
                                    // With canResend false and resendCountdown 42, the label reads
                                    // "Resend in 42s". The number only changes as the view model
                                    // updates the state.
                                    !uiState.canResend -> "Resend in ${uiState.resendCountdown}s"
                                    else -> "Resend Code"
                                },
                                color = OkoaMkenyaTheme.colors.primary
                            )
                        }
                    }

                    // Verify stays disabled until all six digits are in, and the spinner shows
                    // while isVerifying is set.
                    LoadingButton(
                        text = "Verify Code",
                        isLoading = uiState.isVerifying,
                        enabled = uiState.code.length == 6,
                        onClick = viewModel::verifyCode
                    )
                }
            }
        }
    }
}

// ─────────────────── OTP Input ───────────────────────────────────────────────

@Composable
private fun OtpInput(
    value: String,
    onValueChange: (String) -> Unit,
    focusRequester: FocusRequester,
    isError: Boolean = false,
    isLoading: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The decoration draws six boxes from value and never places innerTextField, so the field's
    // own text and cursor are not what the user sees. The field still receives focus through
    // focusRequester and forwards each edit unchanged to onValueChange.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.focusRequester(focusRequester),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // For value "123", boxes 0 to 2 show digits, box 3 is treated as focused because
                // value.length == 3, and boxes 4 and 5 are empty. Once six characters are entered,
                // no box is marked focused. Characters beyond the sixth are never drawn.
                repeat(6) { index ->
                    val char = value.getOrNull(index)
                    val isFocused = value.length == index
                    // The first matching case wins: an error paints all six borders red, even the
                    // focused and filled ones. Otherwise the next box to fill gets the full
                    // primary color, filled boxes get a half-transparent primary border, and empty
                    // boxes a faint gray one.
                    val borderColor = when {
                        isError -> OkoaMkenyaTheme.colors.error
                        isFocused -> OkoaMkenyaTheme.colors.primary
                        char != null -> OkoaMkenyaTheme.colors.primary.copy(alpha = 0.5f)
                        else -> Color.Gray.copy(alpha = 0.3f)
                    }
                    // weight(1f) splits the row width evenly among the six boxes after the five
                    // 8dp gaps set by spacedBy.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp)
                            .border(2.dp, borderColor, RoundedCornerShape(12.dp))
                            .background(
                                color = if (char != null)
                                    OkoaMkenyaTheme.colors.primary.copy(alpha = 0.05f)
                                else Color.Transparent,
                                shape = RoundedCornerShape(12.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // While verifying, the last filled box shows a spinner in place of its
                        // digit. For value "123456" that is index 5. An empty value gives length
                        // minus one = -1, which no box matches, so no spinner shows.
                        if (isLoading && index == value.length - 1) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = OkoaMkenyaTheme.colors.primary,
                                strokeWidth = 2.dp
                            )
                        } else {
                            // getOrNull returns null past the end of value, and that null is drawn
                            // as an empty string, so unfilled boxes stay blank.
                            Text(
                                text = char?.toString() ?: "",
                                style = TextStyle(
                                    color = OkoaMkenyaTheme.colors.textPrimary,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center
                                )
                            )
                        }
                    }
                }
            }
        }
    )
}
