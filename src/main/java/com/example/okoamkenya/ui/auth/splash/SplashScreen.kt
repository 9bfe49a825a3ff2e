/*
 * Shows a full-screen gradient with a spinner while it decides where to go, then hands off through
 * one of two navigation callbacks. The choice rests on SplashViewModel.isSignedIn, which is
 * computed once when the view model is built, so it is already known on the first frame.
 */
package com.example.okoamkenya.ui.auth.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Start screen: opens the dashboard when a session is stored, the login screen otherwise.
 */
@Composable
fun SplashScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToDashboard: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SplashViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    // Keyed on Unit, the effect runs once when the screen enters composition and is not restarted
    // by recomposition, so navigation fires one time.
    LaunchedEffect(Unit) {
        if (viewModel.isSignedIn) onNavigateToDashboard() else onNavigateToLogin()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(OkoaMkenyaTheme.colors.primary, OkoaMkenyaTheme.colors.primaryVariant)
                )
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The spinner and text use onPrimary so they stand out against the primary gradient behind
        // them.
        CircularProgressIndicator(color = OkoaMkenyaTheme.colors.onPrimary)
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Loading...",
            style = MaterialTheme.typography.bodyLarge.copy(color = OkoaMkenyaTheme.colors.onPrimary)
        )
    }
}
