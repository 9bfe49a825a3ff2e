/*
 * Builds the security settings screen: an AppScaffold with the shared profile top bar, whose inner
 * padding is applied to a column holding one ProfileMenuSection. The caller handles all
 * navigation. upPress goes to the top bar's back arrow and onChangePasswordClick to the single
 * menu item.
 */
package com.example.okoamkenya.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold

/**
 * Security settings: for now the one entry, Change Password.
 */
@Composable
fun SecurityScreen(
    upPress: () -> Unit,
    onChangePasswordClick: () -> Unit
) {
    // The snackbar host state is remembered here and never passed on, so nothing on this screen
    // can show a snackbar. It exists only to fill AppScaffold's required parameter.
    AppScaffold(
        snackbarHostState = remember { SnackbarHostState() },
        topBar = { ProfileTopBar("Security", upPress) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(vertical = 16.dp)
        ) {
            ProfileMenuSection(
                title = "Password",
                items = listOf(
                    ProfileMenuItem(
                        icon = Icons.Default.Lock,
                        title = "Change Password",
                        subtitle = "Update your password",
                        onClick = onChangePasswordClick
                    )
                )
            )
        }
    }
}
