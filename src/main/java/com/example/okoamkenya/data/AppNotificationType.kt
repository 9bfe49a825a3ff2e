package com.example.okoamkenya.data

/**
 * The grouping comments only describe the intended audience; the constants themselves carry no
 * role information.
 */
enum class AppNotificationType {
    // Common notifications (all roles)
    LOAN_APPROVED,
    LOAN_REJECTED,
    LOAN_DISBURSED,
    CONSENT_REQUIRED,
    CONSENT_EXPIRING,
    APPLICATION_SUBMITTED,

    // Customer/Borrower notifications
    DOCUMENTS_PENDING,

    // Admin notifications
    ADMIN_REVIEW_REQUIRED,
    ADMIN_DOCS_READY,
    ADMIN_DISBURSEMENT_PENDING,

    // Agent notifications
    AGENT_REVIEW_REQUIRED,
    AGENT_REVIEW,
    // Payment notifications
    PAYMENT_DUE,

    // General
    GENERAL
}
