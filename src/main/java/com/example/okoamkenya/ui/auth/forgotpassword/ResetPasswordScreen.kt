/*
 * Shows the form for setting a new password once the user already has an email and a code, and
 * keeps all form state in ResetPasswordViewModel. Screen state comes from the view model's
 * uiState. Each edit to a field goes back to the view model, and the reset button calls
 * resetPassword. Two effects tie the screen to that state: one sends email and code to the view
 * model, and one leaves for login when isSuccess turns true. The strength bar, the match row and
 * the error dialog only show what uiState holds. The requirements checklist is worked out here,
 * straight from newPassword, so it changes on every keystroke no matter what the view model
 * checks.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.components.AppTextField
import com.example.okoamkenya.ui.components.ErrorDialog
import com.example.okoamkenya.ui.components.PrimaryButton
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.rememberAppScaffoldState
import unnamed.AppScaffold

/**
 * Builds the reset screen from the view model's state. email and code are given only to the view
 * model and are never shown. onNavigateToLogin runs only after the view model reports success. If
 * no viewModel is passed in, the default one comes from AppViewModelProvider.Factory, and modifier
 * applies only to the scrolling form column.
 */
@Composable
fun ResetPasswordScreen(
    email: String,
    code: String,
    onNavigateToLogin: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ResetPasswordViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // collectAsState recomposes the screen on each new uiState, so every read below sees the
    // latest snapshot and never a cached copy.
    val uiState by viewModel.uiState.collectAsState()
    // The focus manager is kept here so the reset button can clear focus before it submits.
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()

    // ── Set email/code on viewModel ──────────────────────────────────────
    LaunchedEffect(email, code) {
        // Keyed on email and code, this runs on first composition and again only if one of them
        // changes, not on each recomposition, so the view model gets the values once per pair.
        viewModel.setEmailAndCode(email, code)
    }

    // ── Navigate on success ───────────────────────────────────────────────
    LaunchedEffect(uiState.isSuccess) {
        // The effect also runs on first composition, when isSuccess is still false, so this check
        // stops a navigation before the reset has happened. It fires only when the key changes, so
        // onNavigateToLogin is called once per switch to true.
        if (uiState.isSuccess) {
            onNavigateToLogin()
        }
    }

    // Only the snackbar host state of this scaffold state is used here.
    val scaffoldState = rememberAppScaffoldState()

    // ── Error dialog ──────────────────────────────────────────────────────
    val errorState = uiState.errorState
    // The dialog is drawn apart from the scaffold whenever errorState is non-null. It stays up
    // until clearError changes uiState so that errorState is null again.
    if (errorState != null) {
        ErrorDialog(
            title = errorState.title,
            message = errorState.message,
            errorType = errorState.type,
            onDismiss = { viewModel.clearError() },
            confirmButtonText = "OK"
        )
    }

    // The empty topBar lambda leaves out a top bar, so the gradient header sits right under the
    // scaffold's padding.
    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = {},
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->

        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // ── Header ────────────────────────────────────────────────────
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
                // The header column is centred inside the 180 dp gradient box. The card below is
                // pulled up over the bottom of this box.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The emoji is plain text scaled with fontSize, so it sits in the header as a
                    // glyph and not as an icon.
                    Text("🔑", fontSize = 56.sp)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Create New Password",
                        style = MaterialTheme.typography.titleLarge.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Choose a strong password for your account",
                        modifier = Modifier.padding(horizontal = 32.dp),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary.copy(alpha = 0.8f)
                        ),
                        textAlign = TextAlign.Center
                    )
                }
            }

            // ── Form Card ─────────────────────────────────────────────────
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
                // The card around this column is moved up 30 dp by offset so it overlaps the
                // header. Offset changes only where the card is drawn, not the space it takes, so
                // a 30 dp gap stays below it at the end of the scroll.
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.Top
                ) {

                    // ── New password ──────────────────────────────────────
                    AppTextField(
                        value = uiState.newPassword,
                        onValueChange = {
                            viewModel.onNewPasswordChange(it)
                        },
                        label = "New Password",
                        placeholder = "Enter your new password",
                        leadingIcon = Icons.Filled.Lock,
                        isPassword = true,
                        isError = uiState.newPasswordError != null,
                        errorMessage = uiState.newPasswordError,
                        modifier = Modifier.fillMaxWidth()
                    )

                    Spacer(Modifier.height(12.dp))

                    // ── Password strength indicator ───────────────────────
                    if (uiState.newPassword.isNotEmpty()) {
                        // The bar is hidden while newPassword is empty. It shows
                        // uiState.passwordStrength from the view model, while the checklist
                        // further down tests the characters directly in this composable.
                        PasswordStrengthIndicator(strength = uiState.passwordStrength)
                        Spacer(Modifier.height(12.dp))
                    }

                    // ── Confirm password ──────────────────────────────────
                    AppTextField(
                        value = uiState.confirmPassword,
                        onValueChange = {
                            viewModel.onConfirmPasswordChange(it)
                        },
                        label = "Confirm New Password",
                        placeholder = "Re-enter your new password",
                        leadingIcon = Icons.Filled.Lock,
                        isPassword = true,
                        imeAction = ImeAction.Done,
                        isError = uiState.confirmPasswordError != null,
                        errorMessage = uiState.confirmPasswordError,
                        modifier = Modifier.fillMaxWidth()
                    )

                    // ── Password match indicator ──────────────────────────
                    if (uiState.confirmPassword.isNotEmpty()) {
                        // The match row appears only once the confirm field has text. The icon,
                        // its tint and the message all come from the same passwordsMatch flag, so
                        // they always agree.
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = if (uiState.passwordsMatch)
                                    Icons.Filled.CheckCircle
                                else Icons.Filled.Cancel,
                                contentDescription = null,
                                tint = if (uiState.passwordsMatch)
                                    OkoaMkenyaTheme.colors.success
                                else MaterialTheme.colorScheme.error,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = if (uiState.passwordsMatch) "Passwords match"
                                else "Passwords don't match",
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = if (uiState.passwordsMatch)
                                        OkoaMkenyaTheme.colors.success
                                    else MaterialTheme.colorScheme.error
                                )
                            )
                        }
                    }

                    // The button below first clears focus, which closes the keyboard and ends
                    // editing, and then calls resetPassword. isLoading is passed from uiState to
                    // the button.
                    Spacer(Modifier.height(24.dp))

                    // ── Reset button ──────────────────────────────────────
                    PrimaryButton(
                        text = "Reset Password",
                        onClick = {
                            focusManager.clearFocus()
                            viewModel.resetPassword()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        isLoading = uiState.isLoading,
                        leadingIcon = Icons.Filled.LockReset
                    )

                    // The requirements box below uses fixed amber colours and does not follow the
                    // theme.
                    Spacer(Modifier.height(16.dp))

                    // ── Password requirements ─────────────────────────────
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = Color(0xFFFFF8E1),
                        tonalElevation = 0.dp,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.Top
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = Icons.Filled.Info,
                                    contentDescription = null,
                                    tint = Color(0xFFF5A623),
                                    modifier = Modifier.size(16.dp)
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    "Password must:",
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        fontWeight = FontWeight.SemiBold,
                                        color = Color(0xFFF5A623)
                                    )
                                )
                            }
                            Spacer(Modifier.height(4.dp))
                            // Each requirement is checked again on every recomposition. For
                            // "abc1!", which is five characters long, the length and case rules
                            // are unmet, while the digit and special-character rules are met.
                            PasswordRequirement("Be at least 8 characters",
                                uiState.newPassword.length >= 8)
                            // Both an uppercase and a lowercase character are needed. isUpperCase
                            // and isLowerCase go by Unicode categories, so letters outside ASCII
                            // count as well.
                            PasswordRequirement("Include uppercase & lowercase letters",
                                uiState.newPassword.any { it.isUpperCase() } &&
                                        uiState.newPassword.any { it.isLowerCase() })
                            // isDigit accepts any Unicode decimal digit, not only 0 to 9.
                            PasswordRequirement("Include at least one number",
                                uiState.newPassword.any { it.isDigit() })
                            // Any character that is neither a letter nor a digit meets this rule,
                            // space included. The listed symbols are only examples.
                            PasswordRequirement("Include a special character (!@#\$)",
                                uiState.newPassword.any { !it.isLetterOrDigit() })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a bar and a label for one PasswordStrength value. How full the bar is depends on the
 * level, and the bar, its track and the label all use strength.color.
 */
@Composable
private fun PasswordStrengthIndicator(strength: PasswordStrength) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Progress provider remembered per strength level
        val progress = remember(strength) {
            {
                // The when is an expression without else, so it covers every PasswordStrength
                // value. A new value will not compile until it is mapped here. MEDIUM, for
                // example, fills 0.66 of the bar.
                when (strength) {
                    PasswordStrength.WEAK   -> 0.33f
                    PasswordStrength.MEDIUM -> 0.66f
                    PasswordStrength.STRONG -> 1f
                }
            }
        }
        // This is the overload that takes a lambda, so the progress is read when the bar is drawn.
        // The track is the same colour at 20% alpha, and weight(1f) gives the bar all the width
        // the label does not use.
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier.weight(1f).height(4.dp),
            color = strength.color,
            trackColor = strength.color.copy(alpha = 0.2f),
            strokeCap = ProgressIndicatorDefaults.LinearStrokeCap
        )
        Spacer(Modifier.width(12.dp))
        // The label text and its colour both come from the strength value itself, so the words,
        // the bar colour and the text colour change together.
        Text(
            text = strength.label,
            style = MaterialTheme.typography.bodySmall.copy(
                color = strength.color,
                fontWeight = FontWeight.Bold
            )
        )
    }
}

/**
 * Draws one checklist line. It is internal, so other screens in the module can use it. met
 * switches the icon between a filled check and a plain circle, and the colours between primary and
 * secondary.
 */
@Composable
internal fun PasswordRequirement(text: String, met: Boolean) {
    Row(
        modifier = Modifier.padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = if (met) Icons.Filled.CheckCircle else Icons.Filled.Circle,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (met) OkoaMkenyaTheme.colors.primary
            else OkoaMkenyaTheme.colors.textSecondary
        )
        // An 8 dp gap keeps the text lined up the same way whether the icon is the check or the
        // circle, since both are 16 dp.
        Spacer(Modifier.width(8.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall.copy(
                color = if (met) OkoaMkenyaTheme.colors.textPrimary
                else OkoaMkenyaTheme.colors.textSecondary
            )
        )
    }
}
