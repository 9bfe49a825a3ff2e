/*
 * Shows a loan application's progress timeline as the content of an animated-visibility block,
 * using stages that buildTimelineStages derives from the application.
 */
package com.example.okoamkenya.ui.dashboard

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import unnamed.LoanApplication

class ApplicationTimelineVisibilityContent(
    private val application: LoanApplication
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // The stage list is cached and rebuilt only when status, consent status or agent id
        // changes, so edits to other fields reuse the old list.
        val stages = remember(application.status, application.approvalConsentStatus, application.agentId) {
            buildTimelineStages(application)
        }

        ApplicationTimeline(
            stages = stages,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
