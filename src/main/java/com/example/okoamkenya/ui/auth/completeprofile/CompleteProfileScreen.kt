/*
 * Shows the profile completion screen and reacts to the view model's UI state. The screen redraws
 * from uiState each time it changes. While errorState is non-null it shows an error dialog, and
 * dismissing that dialog calls viewModel.clearError. When isSuccess turns true it calls
 * onNavigateToDashboard. The content is a scrollable column with a gradient greeting banner and a
 * raised card that holds the form, which CardContent builds.
 */
package com.example.okoamkenya.ui.auth.completeprofile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.components.ErrorDialog
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * The view model defaults to one built by AppViewModelProvider.Factory, so a caller can pass its
 * own instance instead.
 */
@Composable
fun CompleteProfileScreen(
    onNavigateToDashboard: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CompleteProfileViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // collectAsState turns the uiState flow into Compose state, so each new value recomposes the
    // screen and re-checks both the error dialog and the success effect.
    val uiState by viewModel.uiState.collectAsState()
    // The focus manager is not used here; it is only passed on to CardContent.
    val focusManager = LocalFocusManager.current
    // The scroll state is remembered, so the scroll position is kept when state updates recompose
    // the screen.
    val scrollState = rememberScrollState()

    // Auto-navigate when complete
    LaunchedEffect(uiState.isSuccess) {
        // The effect is keyed on isSuccess, so it runs on first composition and again each time
        // the flag changes. The check stops a false value from navigating, and a value that stays
        // true does not relaunch the effect.
        if (uiState.isSuccess) onNavigateToDashboard()
    }

    // Error dialog
    uiState.errorState?.let { errorState ->
        ErrorDialog(
            title = errorState.title,
            message = errorState.message,
            errorType = errorState.type,
            onDismiss = viewModel::clearError,
            confirmButtonText = "OK"
        )
    }

    // Only this scaffold state's snackbarHostState is used on this screen.
    val scaffoldState = rememberAppScaffoldState()

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        containerColor = OkoaMkenyaTheme.colors.background
    )

    {  paddingValues ->

        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // ── Top Banner ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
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
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "👋",
                        fontSize = 56.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Almost There!",
                        style = MaterialTheme.typography.headlineSmall.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "Just a couple more details",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = OkoaMkenyaTheme.colors.onPrimary.copy(alpha = 0.85f)
                        )
                    )
                }
            }

            // ── Form Card ──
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
                // CardContent receives the view model, the focus manager and the current uiState
                // snapshot. The card's -30 dp offset pulls it up over the bottom edge of the 200
                // dp banner.
                CardContent(viewModel, focusManager, uiState)

            }
        }
    }
}
