/*
 * Binds the review form card to the detail view model. Each field of the current UI state is
 * passed down as a value, and each edit callback forwards to the matching view model method.
 */
package com.example.okoamkenya.ui.agent.reviews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager

// Helper class for review form item
class AgentReviewFormItem(
    private val viewModel: AgentReviewDetailViewModel,
    private val focusManager: FocusManager,
    private val uiState: State<AgentReviewDetailUiState>
) {
    @Composable
    fun Content(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // Reading uiState.value inside the composable subscribes to it, so any new state
        // recomposes the card with fresh values.
        val state = uiState.value

        // Adding a recommendation also clears focus, pulling it off the text field after the add;
        // the other callbacks are plain method references.
        AgentReviewFormCard(
            decision = state.decision,
            reviewNotes = state.reviewNotes,
            riskScore = state.riskScore,
            riskCategory = state.riskCategory,
            recommendations = state.recommendations,
            newRecommendation = state.newRecommendation,
            onDecisionChange = viewModel::onDecisionSelected,
            onReviewNotesChange = viewModel::onReviewNotesChange,
            onRiskScoreChange = viewModel::onRiskScoreChange,
            onRiskCategoryChange = viewModel::onRiskCategoryChange,
            onNewRecommendationChange = viewModel::onNewRecommendationChange,
            onAddRecommendation = {
                viewModel.addRecommendation()
                focusManager.clearFocus()
            },
            onRemoveRecommendation = viewModel::removeRecommendation
        )
    }
}
