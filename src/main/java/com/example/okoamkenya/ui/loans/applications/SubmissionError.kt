/*
 * Describes a failed submission, with optional per-field messages, an affected step, and retry and
 * network flags.
 */
package com.example.okoamkenya.ui.loans.applications

data class SubmissionError(
    val title: String,
    val message: String,
    val fieldErrors: List<String> = emptyList(),
    val affectedStep: String? = null,
    val isRetryable: Boolean = true,
    val isNetworkError: Boolean = false
)
