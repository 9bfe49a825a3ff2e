package com.example.okoamkenya.ui.admin.agents

import androidx.compose.foundation.layout.RowScope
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
 * Top bar of the admin agent and commission screens: title, a back arrow ("Back") and actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AdminTopBar(title: String, upPress: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = upPress) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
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
