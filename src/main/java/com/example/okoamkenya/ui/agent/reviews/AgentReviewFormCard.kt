/*
 * A stateless review form: every value it shows comes in as a parameter, and every edit or tap
 * goes out through a callback. The caller therefore owns the draft review and decides what each
 * change does. The decision and risk category are picked with chips, while the notes and risk
 * score are free text. Recommendations are listed with a remove button each, above a field that
 * adds a new one.
 */
package com.example.okoamkenya.ui.agent.reviews

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.ui.agent.AgentCard
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * The agent's review: decision, notes, an optional risk score (0-100) and category, and a list of
 * recommendations built one entry at a time.
 */
@Composable
fun AgentReviewFormCard(
    decision: ReviewDecision?,
    reviewNotes: String,
    riskScore: String,
    riskCategory: String,
    recommendations: List<String>,
    newRecommendation: String,
    onDecisionChange: (ReviewDecision) -> Unit,
    onReviewNotesChange: (String) -> Unit,
    onRiskScoreChange: (String) -> Unit,
    onRiskCategoryChange: (String) -> Unit,
    onNewRecommendationChange: (String) -> Unit,
    onAddRecommendation: () -> Unit,
    onRemoveRecommendation: (String) -> Unit
) {
    AgentCard {
        Text("Your Review", style = MaterialTheme.typography.titleMedium, color = OkoaMkenyaTheme.colors.primary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per ReviewDecision entry. APPROVED reads "Approve" and every other entry
            // reads "Reject". Tapping a chip reports its entry even when that entry is already
            // selected.
            ReviewDecision.entries.forEach { d ->
                FilterChip(
                    selected = decision == d,
                    onClick = { onDecisionChange(d) },
                    label = { Text(if (d == ReviewDecision.APPROVED) "Approve" else "Reject") }
                )
            }
        }
        // minLines of 3 keeps the notes field three lines tall even when it is empty.
        OutlinedTextField(
            value = reviewNotes,
            onValueChange = onReviewNotesChange,
            label = { Text("Review Notes") },
            minLines = 3,
            modifier = Modifier.fillMaxWidth()
        )
        // The score stays text. The number keyboard is only a hint, and this card neither parses
        // the value nor checks the 0-100 range.
        OutlinedTextField(
            value = riskScore,
            onValueChange = onRiskScoreChange,
            label = { Text("Risk Score (0-100)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        Text("Risk Category", color = OkoaMkenyaTheme.colors.textSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The categories are fixed strings compared by equality. A riskCategory outside these
            // three, or an empty one, leaves no chip selected.
            listOf("LOW", "MEDIUM", "HIGH").forEach { category ->
                FilterChip(
                    selected = riskCategory == category,
                    onClick = { onRiskCategoryChange(category) },
                    label = { Text(category.lowercase().replaceFirstChar(Char::uppercase)) }
                )
            }
        }
        // Each row hands its own text, not its position, to onRemoveRecommendation.
        recommendations.forEach { recommendation ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("• $recommendation", modifier = Modifier.weight(1f), color = OkoaMkenyaTheme.colors.textPrimary)
                IconButton(onClick = { onRemoveRecommendation(recommendation) }) {
                    Icon(Icons.Default.Close, contentDescription = "Remove recommendation")
                }
            }
        }
        // The add button is enabled only for non-blank text. The field sets no keyboard action, so
        // entries are added only through that button.
        OutlinedTextField(
            value = newRecommendation,
            onValueChange = onNewRecommendationChange,
            label = { Text("Add a recommendation") },
            singleLine = true,
            trailingIcon = {
                IconButton(onClick = onAddRecommendation, enabled = newRecommendation.isNotBlank()) {
                    AgentReviewFormCardAddIcon(newRecommendation).Content()
                }
            },
            modifier = Modifier.fillMaxWidth()
        )
    }
}
