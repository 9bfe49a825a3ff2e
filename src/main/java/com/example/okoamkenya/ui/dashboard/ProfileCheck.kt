/*
 * Holds the result of a profile completeness check as a flag, a percentage and the fields still
 * missing.
 */
package com.example.okoamkenya.ui.dashboard

data class ProfileCheck(
    val isComplete: Boolean,
    val percentage: Int,
    val missingFields: List<String>
)
