/*
 * Small Compose pieces for the agent referral screens: a search field, status filter chips, a
 * centred empty message, a count header and a tappable referral card. None of them keeps state of
 * its own. Each one draws from the values it is given and reports edits and taps through its
 * callbacks, so the caller's state decides what is shown.
 */
package com.example.okoamkenya.ui.agent.referrals

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.model.referrals.Referral
import com.example.okoamkenya.model.referrals.ReferralStatus
import com.example.okoamkenya.ui.agent.AgentCard
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

@Composable
internal fun SearchBar(query: String, onQueryChange: (String) -> Unit) {
    // The field shows only the query passed in. A keystroke goes to onQueryChange and appears once
    // the caller passes the new value back.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        label = { Text("Search referrals") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

/** "All" and one chip per referral status; a chip asks the server for that status. */
@Composable
internal fun FilterChips(selectedFilter: ReferralStatus?, onFilterSelected: (ReferralStatus?) -> Unit) {
    // Scrolls sideways so that chips past the screen width stay reachable.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        (listOf(null) + ReferralStatus.entries).forEach { status ->
            FilterChip(
                selected = selectedFilter == status,
                onClick = { onFilterSelected(status) },
                label = { Text(status?.name?.lowercase()?.replaceFirstChar { it.uppercase() } ?: "All") }
            )
        }
    }
}

@Composable
internal fun EmptyState(message: String) {
    // Fills the space it is given and centres the message. The reviews screen uses it as well.
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(message, textAlign = TextAlign.Center, color = OkoaMkenyaTheme.colors.textSecondary)
    }
}

@Composable
internal fun AgentReferralsListHeader(uiState: State<AgentReferralsUiState>) {
    // If 3 of 10 are shown, the header reads "3 of 10 referrals". When all are shown the plural
    // follows the total, so 1 gives "1 referral" and 0 gives "0 referrals".
    val shown = uiState.value.filteredReferrals.size
    val total = uiState.value.referrals.size
    Text(
        if (shown == total) "$total referral${if (total == 1) "" else "s"}" else "$shown of $total referrals",
        style = MaterialTheme.typography.titleSmall,
        color = OkoaMkenyaTheme.colors.textSecondary
    )
}

@Composable
internal fun ReferralItem(referral: Referral, onClick: () -> Unit) {
    // The whole card is the tap target.
    AgentCard(Modifier.clickable(onClick = onClick)) {
        // With no user attached, the name falls back to a fixed label. The phone and email lines
        // are left out when they are missing.
        Text(referral.user?.fullName ?: "Referred user", fontWeight = FontWeight.Bold, color = OkoaMkenyaTheme.colors.textPrimary)
        referral.user?.phoneNumber?.let { Text(it, color = OkoaMkenyaTheme.colors.textSecondary) }
        referral.user?.email?.let { Text(it, color = OkoaMkenyaTheme.colors.textSecondary) }
    }
}
