/*
 * Draws the title bar used by the profile screens as a Material 3 TopAppBar with the given title
 * and an optional up button. Screens such as SecurityScreen pass it as their scaffold's topBar.
 */
package com.example.okoamkenya.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Top bar of the profile screens. The back arrow ("Back") is shown only when upPress is given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProfileTopBar(title: String, upPress: (() -> Unit)? = null) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            if (upPress != null) {
                IconButton(onClick = upPress) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = OkoaMkenyaTheme.colors.primary,
            navigationIconContentColor = OkoaMkenyaTheme.colors.onPrimary,
            titleContentColor = OkoaMkenyaTheme.colors.onPrimary
        )
    )
}
