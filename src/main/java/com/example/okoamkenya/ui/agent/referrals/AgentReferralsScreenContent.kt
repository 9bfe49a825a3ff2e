/*
 * Lays out the agent referrals screen as a vertical column, with the search bar and filter chips
 * on top, then a spinner, an empty-state message or a scrolling referral list. Every displayed
 * value comes from uiState. Reading uiState.value here makes the composable recompose whenever
 * that state changes. Search and filter input go straight to the view model's handlers. Tapping a
 * referral passes its id to the navigation callback.
 */
package com.example.okoamkenya.ui.agent.referrals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

@Composable
fun AgentReferralsScreenContent(
    modifier: Modifier,
    viewModel: AgentReferralsViewModel,
    uiState: State<AgentReferralsUiState>,
    onNavigateToReferralDetails: (String) -> Unit,
    ) {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SearchBar(
                query = uiState.value.searchQuery,
                onQueryChange = viewModel::onSearchQueryChange,
            )

            FilterChips(
                selectedFilter = uiState.value.selectedFilter,
                onFilterSelected = viewModel::onFilterSelected,
            )

            // Branches are tried in order, so while loading the spinner shows even when
            // filteredReferrals is empty.
            when {
                uiState.value.isLoading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = OkoaMkenyaTheme.colors.primary)
                    }
                }

                uiState.value.filteredReferrals.isEmpty() -> {
                    // The wording depends only on searchQuery: a query such as "abc" with no
                    // matches gives the search message, and an empty query gives the share-code
                    // prompt.
                    EmptyState(
                        if (uiState.value.searchQuery.isNotEmpty()) {
                            "No referrals match your search"
                        } else {
                            "No referrals yet. Share your code to get started!"
                        },
                    )
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The header is the list's first item, so it scrolls with the referrals
                        // and appears only when the list is non-empty.
                        item {
                            AgentReferralsListHeader(uiState = uiState)
                        }

                        // Each referral's id is handed to onNavigateToReferralDetails when its
                        // item is clicked.
                        items(uiState.value.filteredReferrals) { referral ->
                            ReferralItem(
                                referral = referral,
                                onClick = {
                                    referral.id.let(onNavigateToReferralDetails)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
