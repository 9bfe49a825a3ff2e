package com.example.okoamkenya.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold

/**
 * Questions and answers about the app's own screens.
 */
private val helpTopics = listOf(
    "How do I apply for a loan?" to
        "Open Loan Products from the dashboard, choose a product and follow the application steps.",
    "Which documents do I need?" to
        "Your national ID and the documents the application asks for. Upload them from the application's documents step.",
    "How do I repay a loan?" to
        "Open My Loans, choose the loan and make a payment.",
    "Why is my profile incomplete?" to
        "Open Profile, then Edit Profile, and fill in the missing details.",
    "I forgot my password" to
        "On the login screen choose Forgot Password to get a reset code by email."
)

@Composable
fun HelpSupportScreen(
    upPress: () -> Unit
) {
    AppScaffold(
        snackbarHostState = remember { SnackbarHostState() },
        topBar = { ProfileTopBar("Help & Support", upPress) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            helpTopics.forEach { (question, answer) ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.cardBackground)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = question,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            color = OkoaMkenyaTheme.colors.textPrimary
                        )
                        Text(
                            text = answer,
                            style = MaterialTheme.typography.bodyMedium,
                            color = OkoaMkenyaTheme.colors.textSecondary
                        )
                    }
                }
            }
        }
    }
}
