/*
 * Holds the two outcomes a review can reach: approved or rejected.
 */
package com.example.okoamkenya.ui.admin.applications

enum class ReviewDecision {
    APPROVED, REJECTED
}
