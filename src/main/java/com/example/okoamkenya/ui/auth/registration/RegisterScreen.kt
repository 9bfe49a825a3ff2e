/*
 * Shows the account-creation screen, driven by the `uiState` that `RegisterViewModel` exposes. An
 * error dialog is overlaid whenever `errorState` is set. Under a top bar sits a scrolling column:
 * a gradient header, a card with the form from `RegisterCardContent`, and a sign-in link. The two
 * password-visibility flags are kept here as local state and handed to the card with setter
 * lambdas. When registration succeeds with a user present, the screen navigates to email
 * verification with that user's email and then resets the view model.
 */
package com.example.okoamkenya.ui.auth.registration

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.components.ErrorDialog
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * The opt-in is required because `TopAppBar` is experimental in Material 3. The default
 * `viewModel` is built through `AppViewModelProvider.Factory`, and a caller may pass its own
 * instance instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToEmailVerification: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: RegisterViewModel = viewModel(factory = AppViewModelProvider.Factory),
) {
    // `collectAsState` recomposes the screen on every emission, so every read of `uiState` below
    // reflects the latest state.
    val uiState by viewModel.uiState.collectAsState()
    // The focus manager is captured at this level and passed unchanged to `RegisterCardContent`.
    val focusManager = LocalFocusManager.current
    // Because these flags use `remember` rather than `rememberSaveable`, they survive
    // recomposition but go back to hidden (false) after a configuration change.
    var passwordVisible by remember { mutableStateOf(false) }
    var confirmPasswordVisible by remember { mutableStateOf(false) }
    // Holding the scroll state here keeps the column's scroll position across recompositions.
    val scrollState = rememberScrollState()

    // Handle successful registration navigation
    LaunchedEffect(uiState.isSuccess) {
        // The effect is keyed on `isSuccess`, so it reruns only when that flag changes. If
        // `isSuccess` turns true while `user` is still null, nothing happens until `isSuccess`
        // changes again.
        if (uiState.isSuccess && uiState.user != null) {
            // The `!!` relies on the null check on the line above. The email becomes the argument
            // to the verification destination.
            onNavigateToEmailVerification(uiState.user!!.email)
            // The reset comes after the navigation call, so the email has already been read from
            // the state before it is reset.
            viewModel.resetState()
        }
    }

    // Only this state's `snackbarHostState` is used, and it is handed to `AppScaffold`.
    val scaffoldState = rememberAppScaffoldState()

    // The dialog's visibility depends only on `errorState` being non-null. It therefore stays up
    // until `clearError` removes it from the state, which is what the dismiss action triggers.
    uiState.errorState?.let { errorState ->
        ErrorDialog(
            title = errorState.title,
            message = errorState.message,
            errorType = errorState.type,
            onDismiss = { viewModel.clearError() },
            confirmButtonText = "OK"
        )
    }

    // The bar and its icon use `onPrimary` on a `primary` container, matching the gradient header
    // below.
    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Create Account",
                        style = MaterialTheme.typography.titleMedium,
                        color = OkoaMkenyaTheme.colors.onPrimary
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateToLogin) {
                        // The auto-mirrored arrow flips direction in right-to-left layouts.
                        Icon(
                            Icons.AutoMirrored.Default.ArrowBack,
                            contentDescription = "Back to Login",
                            tint = OkoaMkenyaTheme.colors.onPrimary
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = OkoaMkenyaTheme.colors.primary,
                    titleContentColor = OkoaMkenyaTheme.colors.onPrimary,
                    navigationIconContentColor = OkoaMkenyaTheme.colors.onPrimary
                )
            )
        },
        containerColor = OkoaMkenyaTheme.colors.background,
        content = { paddingValues ->
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Header Section
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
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
                    // The header has a fixed height of 120dp, and these texts are centred in it,
                    // both horizontally and by the `Box`'s `contentAlignment`.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "Join Okoa Mkenya",
                            style = MaterialTheme.typography.titleLarge.copy(
                                color = OkoaMkenyaTheme.colors.onPrimary,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // The subtitle uses the same `onPrimary` colour at 80% alpha, so it reads
                        // as secondary to the title.
                        Text(
                            text = "Start your journey to financial freedom",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = OkoaMkenyaTheme.colors.onPrimary.copy(alpha = 0.8f)
                            )
                        )
                    }
                }

                // Main Content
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
                    // The enclosing card is shifted up 30dp with `offset`, so it overlaps the
                    // bottom of the header. The visibility flags and their setters are passed
                    // down, leaving this screen as the owner of that state.
                    RegisterCardContent(
                        viewModel = viewModel,
                        focusManager = focusManager,
                        uiState = uiState,
                        passwordVisible = passwordVisible,
                        onPasswordVisibleChange = { passwordVisible = it },
                        confirmPasswordVisible = confirmPasswordVisible,
                        onConfirmPasswordVisibleChange = { confirmPasswordVisible = it }
                    )
                }

                // Because `offset` moves only where the card is drawn, not the space it takes in
                // layout, the visible gap below the card is 24dp plus the 30dp shift, which is
                // 54dp.
                Spacer(modifier = Modifier.height(24.dp))

                // Sign In Link
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 32.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // The two texts sit side by side in the centred row, and only the second one
                    // responds to taps.
                    Text(
                        text = "Already have an account? ",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = OkoaMkenyaTheme.colors.textSecondary
                        )
                    )
                    // This link triggers the same `onNavigateToLogin` callback as the top bar's
                    // back icon.
                    Text(
                        text = "Sign In",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = OkoaMkenyaTheme.colors.primary,
                            fontWeight = FontWeight.Bold
                        ),
                        modifier = Modifier.clickable { onNavigateToLogin() }
                    )
                }
            }
        }
    )
}
