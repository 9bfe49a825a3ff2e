/*
 * Renders the forgot-password screen: a gradient header, a card holding the email form, and a
 * "Sign In" link, all inside AppScaffold with a themed top bar. Data flows one way: the screen
 * collects uiState from ForgotPasswordViewModel and hands both the state and the view model down
 * to ForgotPasswordCard. The screen then reacts to two fields of that state. When isSuccess
 * becomes true, a LaunchedEffect passes the entered email to onNavigateToVerifyReset, and while
 * errorState is non-null an ErrorDialog is shown. The back arrow and the "Sign In" text both call
 * onNavigateBack.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.components.ErrorDialog
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * Forgot Password screen.
 *
 * Uses:
 * - AppViewModelProvider
 * - ForgotPasswordViewModel
 * - OkoaMkenyaTheme
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgotPasswordScreen(
    onNavigateBack: () -> Unit,
    onNavigateToVerifyReset: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ForgotPasswordViewModel = viewModel(
        factory = AppViewModelProvider.Factory
    )
) {
    // collectAsState recomposes this screen each time the view model emits a new state, and the by
    // delegate always reads the latest value.
    val uiState by viewModel.uiState.collectAsState()
    // Read once from the composition here and passed to ForgotPasswordCard as a parameter rather
    // than looked up inside the card.
    val focusManager = LocalFocusManager.current
    // Remembered so the scroll position survives recomposition; vertical scrolling keeps the whole
    // form reachable when the visible height is short.
    val scrollState = rememberScrollState()

    // Navigate to Verify Reset screen after successful request
    LaunchedEffect(uiState.isSuccess) {
        // The effect is keyed on isSuccess, so it restarts only when that flag changes, not on
        // every recomposition. It also runs on first composition, when the flag is normally false,
        // which is why the check is needed. A flag that stays true will not navigate again unless
        // it first goes back to false.
        if (uiState.isSuccess) {
            // Uses the email held in uiState at the moment the effect launches.
            onNavigateToVerifyReset(uiState.email)
        }
    }

    // Only its snackbarHostState is used, handed to AppScaffold below.
    val scaffoldState = rememberAppScaffoldState()

    // The dialog stays composed for as long as errorState is non-null. Its arguments are passed by
    // position: title, message, type, the dismiss action that calls clearError, and the button
    // label.
    uiState.errorState?.let { error ->
        ErrorDialog(
            error.title,
            error.message,
            error.type,
            { viewModel.clearError() },
            "OK"
        )
    }

    // The content lambda receives paddingValues, which the Column applies so the content is laid
    // out below the top bar.
    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,

        topBar = {
            TopAppBar(
                title = { ForgotPasswordTopBarTitle() },
                navigationIcon = {
                    BackNavigationIcon(onNavigateBack)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = OkoaMkenyaTheme.colors.primary,
                    navigationIconContentColor = OkoaMkenyaTheme.colors.onPrimary,
                    titleContentColor = OkoaMkenyaTheme.colors.onPrimary
                )
            )
        },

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
                // Centered inside the 180dp gradient box by the box's contentAlignment.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The header icon is an emoji drawn as text at 56sp rather than an image
                    // resource.
                    Text(
                        text = "🔐",
                        fontSize = 56.sp
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "Reset Your Password",
                        style = MaterialTheme.typography.titleLarge.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The onPrimary color at 0.8 alpha makes this subtitle dimmer than the bold
                    // title above it.
                    Text(
                        text = "Enter your email to receive a reset code",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary.copy(alpha = 0.8f)
                        ),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp)
                    )
                }
            }

            // Main Card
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
                // The enclosing Card is moved up 30dp with offset so that it overlaps the header.
                // Offset shifts only where the card is drawn, so layout still reserves its
                // unshifted slot, and the 24dp spacer below appears as roughly 54dp of gap.
                ForgotPasswordCard(
                    viewModel = viewModel,
                    focusManager = focusManager,
                    uiState = uiState
                )
            }

            // Back to login
            Spacer(modifier = Modifier.height(24.dp))
            // Both texts sit side by side in one centered row, with 32dp of bottom padding so the
            // link does not touch the end of the scroll area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "Remember your password? ",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = OkoaMkenyaTheme.colors.textSecondary
                    )
                )
                // Only this second text is clickable, and it calls the same onNavigateBack as the
                // top bar's back icon.
                Text(
                    text = "Sign In",
                    modifier = Modifier.clickable(onClick = onNavigateBack),
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = OkoaMkenyaTheme.colors.primary,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }
    }
}
