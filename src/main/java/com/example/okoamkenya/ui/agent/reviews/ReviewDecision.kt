/*
 * Lists the two outcomes a review can record: approval or rejection.
 */
package com.example.okoamkenya.ui.agent.reviews

enum class ReviewDecision {
    APPROVED, REJECTED
}
