/*
 * Enumerates the five sections of an application review, from applicant details to requirements.
 */
package com.example.okoamkenya.ui.agent.reviews

enum class ReviewSection {
    APPLICANT, LOAN_DETAILS, DOCUMENTS, EMPLOYMENT, REQUIREMENTS
}
