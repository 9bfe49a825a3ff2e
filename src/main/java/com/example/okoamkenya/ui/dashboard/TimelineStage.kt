/*
 * Describes one named timeline stage with separate complete and current flags.
 */
package com.example.okoamkenya.ui.dashboard

data class TimelineStage(
    val name: String,
    val isComplete: Boolean,
    val isCurrent: Boolean
)
