/*
 * Signs a user in. State comes from LoginViewModel as one uiState, while password visibility and
 * whether the Google dialog is open are kept locally with remember. Field edits and sign-in taps
 * go to the ViewModel. When uiState reports success with a user, a keyed effect picks the next
 * screen and then resets the ViewModel's state. Errors show as a dialog until dismissed, and the
 * Google dialog returns an id token that starts the second sign-in path. The layout is a gradient
 * header, a form card drawn over its lower edge and a sign-up link, all in one scrolling column.
 */
package com.example.okoamkenya.ui.auth.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.components.ErrorDialog
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import signin.standin.GoogleSignInDialog
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * Sign-in with email or phone and password, or with a Google account. After a sign-in the screen
 * goes to profile completion when the profile is incomplete, to email verification when the email
 * is not verified yet, and to the dashboard otherwise.
 */
@Composable
fun LoginScreen(
    navigateToRegister: () -> Unit,
    navigateToDashboard: () -> Unit,
    navigateToEmailVerification: (String) -> Unit,
    navigateToForgotPassword: () -> Unit,
    navigateToCompleteProfile: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: LoginViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // Read through a delegate, so each use reads the latest value and the screen recomposes when
    // it changes.
    val uiState by viewModel.uiState.collectAsState()
    // Lets the keyboard actions move focus down or clear it.
    val focusManager = LocalFocusManager.current
    // Kept with remember, so it survives recomposition but resets when the screen is recreated,
    // for example on rotation.
    var passwordVisible by remember { mutableStateOf(false) }
    // True while the Google dialog is shown. It is set back to false both on dismiss and when a
    // token arrives.
    var showGoogleDialog by remember { mutableStateOf(false) }

    // Keyed on isSuccess, so it runs when that flag flips, not on every recomposition.
    LaunchedEffect(uiState.isSuccess) {
        // Copied to a local so that the null check below smart-casts it.
        val user = uiState.user
        if (uiState.isSuccess && user != null) {
            // The order decides the target: an incomplete profile wins even when the email is also
            // unverified. The verification screen receives the user's email.
            when {
                uiState.isProfileIncomplete -> navigateToCompleteProfile()
                !user.emailVerified -> navigateToEmailVerification(user.email)
                else -> navigateToDashboard()
            }
            // Cleared after navigating, so coming back shows an empty form.
            viewModel.resetState()
        }
    }

    // Shown whenever error is non-null. Dismissing the dialog calls clearError.
    uiState.error?.let { error ->
        ErrorDialog(
            title = error.title,
            message = error.message,
            errorType = error.type,
            onDismiss = viewModel::clearError
        )
    }

    if (showGoogleDialog) {
        // The dialog closes before googleSignIn starts, so the Google button's own spinner takes
        // over.
        GoogleSignInDialog(
            onIdToken = { idToken -> showGoogleDialog = false; viewModel.googleSignIn(idToken) },
            onDismiss = { showGoogleDialog = false }
        )
    }

    // Supplies the snackbar host that the scaffold needs.
    val scaffoldState = rememberAppScaffoldState()

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
        ) {
            // Header Section
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(OkoaMkenyaTheme.colors.primary, OkoaMkenyaTheme.colors.primaryVariant)
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Title and subtitle are centred in a 180dp band filled with a vertical gradient
                // from primary to primaryVariant.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "Welcome Back",
                        style = MaterialTheme.typography.titleLarge.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    // The subtitle uses onPrimary at 80% opacity, so it sits visually behind the
                    // title.
                    Text(
                        text = "Sign in to continue",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary.copy(alpha = 0.8f)
                        )
                    )
                }
            }

            // Form Card
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (-30).dp)
                    .padding(horizontal = 24.dp),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.cardBackground),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                // The card around this column is offset 30dp upward so that it overlaps the
                // header. An offset moves only the drawing, so the 30dp it vacates stays as space
                // below the card.
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The Next key moves focus down to the password field.
                    OutlinedTextField(
                        value = uiState.emailOrPhone,
                        onValueChange = viewModel::onEmailOrPhoneChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Email or Phone") },
                        leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                        supportingText = uiState.emailError?.let { { Text(it) } },
                        isError = uiState.emailError != null,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                        singleLine = true
                    )
                    // The Done key clears focus, which closes the keyboard, and starts the same
                    // login as the button.
                    OutlinedTextField(
                        value = uiState.password,
                        onValueChange = viewModel::onPasswordChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Password") },
                        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                        trailingIcon = {
                            IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                // The icon and its description follow the local passwordVisible
                                // flag, which also switches the masking below.
                                Icon(
                                    if (passwordVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                    contentDescription = if (passwordVisible) "Hide password" else "Show password"
                                )
                            }
                        },
                        supportingText = uiState.passwordError?.let { { Text(it) } },
                        isError = uiState.passwordError != null,
                        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus(); viewModel.login() }),
                        singleLine = true
                    )
                    // align works here because the button sits in the card's Column, and it pushes
                    // the link to the right edge.
                    TextButton(onClick = navigateToForgotPassword, modifier = Modifier.align(Alignment.End)) {
                        Text("Forgot Password?", color = OkoaMkenyaTheme.colors.primary)
                    }

                    // Each button is disabled while either sign-in runs.
                    val busy = uiState.isLoading || uiState.isGoogleLoading
                    // Focus is cleared first so that the keyboard closes before the request
                    // starts.
                    Button(
                        onClick = { focusManager.clearFocus(); viewModel.login() },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = OkoaMkenyaTheme.colors.primary)
                    ) {
                        // The spinner follows only this path's loading flag; the Google path has
                        // its own.
                        if (uiState.isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Sign In")
                        }
                    }
                    // Opening the dialog is all this tap does. Sign-in begins only when the dialog
                    // returns a token.
                    OutlinedButton(
                        onClick = { showGoogleDialog = true },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        // Spins while the Google sign-in runs.
                        if (uiState.isGoogleLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Continue with Google")
                        }
                    }
                }
            }

            // Sign Up Link
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                // Plain prompt text; only the "Sign Up" text that follows is tappable.
                Text(
                    text = "Don't have an account? ",
                    style = MaterialTheme.typography.bodyMedium.copy(color = OkoaMkenyaTheme.colors.textSecondary)
                )
                // The clickable modifier sits on this text alone, so the tap target is just these
                // two words.
                Text(
                    text = "Sign Up",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = OkoaMkenyaTheme.colors.primary,
                        fontWeight = FontWeight.Bold
                    ),
                    modifier = Modifier.clickable { navigateToRegister() }
                )
            }
        }
    }
}
