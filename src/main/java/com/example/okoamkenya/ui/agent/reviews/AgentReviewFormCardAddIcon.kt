/*
 * Draws the plus icon for adding a recommendation, with its tint set by whether the pending
 * recommendation text holds anything.
 */
package com.example.okoamkenya.ui.agent.reviews

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

// Helper class for the add icon with dynamic tint
class AgentReviewFormCardAddIcon(
    private val newRecommendation: String
) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add",
            tint = if (newRecommendation.isBlank()) {
                // Blank covers empty and whitespace-only text, so "  " gets the secondary tint
                // just like an empty field.
                OkoaMkenyaTheme.colors.textSecondary
            } else {
                OkoaMkenyaTheme.colors.primary
            }
        )
    }
}
