package com.example.okoamkenya.ui.agent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.model.referrals.Referral
import com.example.okoamkenya.ui.loans.fmtCurrency
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/** A card in the agent screens' colours. */
@Composable
internal fun AgentCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.cardBackground)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

/** Greeting, referral code and terms of the signed-in agent. */
@Composable
internal fun AgentDashboardHeader(uiState: State<AgentDashboardUiState>) {
    val profile = uiState.value.profile ?: return
    AgentCard {
        Text("Welcome, ${uiState.value.userName}", style = MaterialTheme.typography.titleLarge, color = OkoaMkenyaTheme.colors.textPrimary)
        profile.businessName?.let { Text(it, color = OkoaMkenyaTheme.colors.textSecondary) }
        Text("Referral code: ${profile.referralCode}", fontWeight = FontWeight.Bold, color = OkoaMkenyaTheme.colors.primary)
        Text("Status: ${profile.status}  ·  Commission rate: ${profile.commissionRate}%", color = OkoaMkenyaTheme.colors.textSecondary)
    }
}

/** The metrics; referral counts open the referrals, commission amounts the commissions, pending reviews the review list. */
@Composable
internal fun AgentDashboardMetrics(
    onNavigateToReferrals: () -> Unit,
    onNavigateToCommissions: () -> Unit,
    onNavigateToPendingReviews: () -> Unit,
    uiState: State<AgentDashboardUiState>
) {
    val m = uiState.value.metrics ?: return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricTile("Total Referrals", m.totalReferrals.toString(), onNavigateToReferrals, Modifier.weight(1f))
            MetricTile("Active Referrals", m.activeReferrals.toString(), onNavigateToReferrals, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricTile("Approved Loans", m.approvedLoans.toString(), null, Modifier.weight(1f))
            MetricTile("Pending Reviews", m.pendingReviews.toString(), onNavigateToPendingReviews, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricTile("Commission Earned", m.totalCommissionEarned.fmtCurrency(), onNavigateToCommissions, Modifier.weight(1f))
            MetricTile("Pending Commission", m.pendingCommission.fmtCurrency(), onNavigateToCommissions, Modifier.weight(1f))
        }
        MetricTile("Commission Paid", m.commissionPaid.fmtCurrency(), onNavigateToCommissions)
    }
}

@Composable
private fun MetricTile(label: String, value: String, onClick: (() -> Unit)?, modifier: Modifier = Modifier) {
    AgentCard(if (onClick != null) modifier.clickable(onClick = onClick) else modifier) {
        Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = OkoaMkenyaTheme.colors.textPrimary)
        Text(label, style = MaterialTheme.typography.bodySmall, color = OkoaMkenyaTheme.colors.textSecondary)
    }
}

@Composable
internal fun RecentReferralsHeader() {
    Text("Recent Referrals", style = MaterialTheme.typography.titleMedium, color = OkoaMkenyaTheme.colors.textPrimary)
}

/** One referred user: name and how to reach them. */
@Composable
internal fun RecentReferralItem(referral: Referral) {
    AgentCard {
        Text(referral.user?.fullName ?: "Referred user", fontWeight = FontWeight.Bold, color = OkoaMkenyaTheme.colors.textPrimary)
        referral.user?.let { Text(listOfNotNull(it.phoneNumber, it.email).joinToString("  ·  "), color = OkoaMkenyaTheme.colors.textSecondary) }
    }
}

@Composable
internal fun ReferralsMoreButton(onNavigateToReferrals: () -> Unit) {
    TextButton(onClick = onNavigateToReferrals, modifier = Modifier.fillMaxWidth()) { Text("View all referrals") }
}
