/*
 * Two pieces for the forgot-password top bar: its title text and a back arrow that calls the given
 * callback.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title of the forgot-password top bar; its colour comes from the bar's titleContentColor.
 */
@Composable
fun ForgotPasswordTopBarTitle() {
    Text(text = "Forgot Password", style = MaterialTheme.typography.titleMedium)
}

/**
 * Back arrow for a top bar's navigationIcon slot.
 */
@Composable
fun BackNavigationIcon(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) {
        // The auto-mirrored arrow flips in right-to-left layouts. Its description is what screen
        // readers announce.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Navigate back")
    }
}
