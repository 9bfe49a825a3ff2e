package com.example.okoamkenya.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.R
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold

/**
 * The app's name and version, both read from string resources.
 */
@Composable
fun AboutScreen(
    upPress: () -> Unit
) {
    AppScaffold(
        snackbarHostState = remember { SnackbarHostState() },
        topBar = { ProfileTopBar("About", upPress) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = OkoaMkenyaTheme.colors.primary
            )
            Text(
                text = "Version ${stringResource(R.string.app_version)}",
                style = MaterialTheme.typography.bodyMedium,
                color = OkoaMkenyaTheme.colors.textSecondary
            )
            Text(
                text = "Apply for loans, upload your documents and follow your applications and repayments.",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                color = OkoaMkenyaTheme.colors.textPrimary
            )
        }
    }
}
