/*
 * Five enum sections whose ordinals follow declaration order, from AGENT_REVIEW at zero to RISK at
 * four.
 */
package com.example.okoamkenya.ui.admin.applications

// ─────────────────────────────────────────────────────────────────────────────
// REVIEW PANEL SECTIONS
// ─────────────────────────────────────────────────────────────────────────────

enum class AdminReviewSection {
    AGENT_REVIEW,
    CHECKLIST,
    DOCUMENTS,
    APPLICANT,
    RISK
}
