/*
 * Shared building blocks for the loan screens: a themed top bar, and a full-screen placeholder
 * that shows either a spinner or a message. Both take their colours from OkoaMkenyaTheme, so
 * callers pass no colours. LoansScreenMessage switches between its two forms only on whether
 * message is null.
 */
package com.example.okoamkenya.ui.loans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Top bar of the borrower's loan screens. The back arrow ("Back") is shown only when upPress is
 * given; actions sit on the right.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LoansTopBar(
    title: String,
    upPress: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // Title, navigation icon and action icons are all drawn in onPrimary on the primary container.
    // Icons passed through actions therefore take that colour by default.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            if (upPress != null) {
                // When upPress is null, the navigation slot is left empty rather than showing an
                // inactive arrow.
                IconButton(onClick = upPress) {
                    // The AutoMirrored icon flips in right-to-left layouts.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = OkoaMkenyaTheme.colors.primary,
            navigationIconContentColor = OkoaMkenyaTheme.colors.onPrimary,
            titleContentColor = OkoaMkenyaTheme.colors.onPrimary,
            actionIconContentColor = OkoaMkenyaTheme.colors.onPrimary
        )
    )
}

/**
 * Centred spinner, or centred message with an optional action button (e.g. "Retry").
 */
@Composable
internal fun LoansScreenMessage(
    message: String?,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: () -> Unit = {}
) {
    // The caller's modifier comes first, so any padding it carries, such as scaffold insets, is
    // applied before the 24dp inner padding.
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        // A null message means loading. The spinner replaces both the text and any action button.
        if (message == null) {
            CircularProgressIndicator(color = OkoaMkenyaTheme.colors.primary)
        } else {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(message, color = OkoaMkenyaTheme.colors.textSecondary, textAlign = TextAlign.Center)
                // actionLabel decides whether a button is shown. An onAction without a label
                // produces no button.
                if (actionLabel != null) Button(onClick = onAction) { Text(actionLabel) }
            }
        }
    }
}
