/*
 * Shows the agent dashboard from one UI state holder: a centred spinner while loading, or, once a
 * profile exists, a padded scrolling list with a header, an optional metrics block and up to five
 * recent referrals. The navigation callbacks are not handled here; they are passed to the metrics
 * block and the "more" button. When the state is neither loading nor holding a profile, nothing is
 * drawn.
 */
package com.example.okoamkenya.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

@Composable
internal fun AgentDashboardContent(
    uiState: State<AgentDashboardUiState>,
    onNavigateToReferrals: () -> Unit,
    onNavigateToCommissions: () -> Unit,
    onNavigateToPendingReviews: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Loading wins even when a profile is already loaded, so a refresh hides the list behind the
    // spinner.
    if (uiState.value.isLoading) {
        // The spinner box uses a fresh Modifier, so the caller's modifier applies only to the
        // list.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = OkoaMkenyaTheme.colors.primary)
        }
    } else if (uiState.value.profile != null) {
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item { AgentDashboardHeader(uiState) }
            // With null metrics the header still shows, but the metrics block with its three
            // navigation targets is left out.
            if (uiState.value.metrics != null) {
                item {
                    AgentDashboardMetrics(
                        onNavigateToReferrals,
                        onNavigateToCommissions,
                        onNavigateToPendingReviews,
                        uiState
                    )
                }
            }
            if (uiState.value.recentReferrals.isNotEmpty()) {
                item { RecentReferralsHeader() }
                // Only the first five referrals are listed; the rest are reachable via the referrals screen
                val displayedReferrals = uiState.value.recentReferrals.take(5)
                items(displayedReferrals.size) { index ->
                    RecentReferralItem(displayedReferrals[index])
                }
                // With 7 referrals, five rows plus the button show; with exactly 5, no button
                // appears.
                if (uiState.value.recentReferrals.size > 5) {
                    item { ReferralsMoreButton(onNavigateToReferrals) }
                }
            }
        }
    }
}
