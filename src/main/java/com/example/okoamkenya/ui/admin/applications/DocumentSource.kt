/*
 * Marks whether a merged document came from the loan application or the user profile.
 */
package com.example.okoamkenya.ui.admin.applications

enum class DocumentSource {
    LOAN_APPLICATION,
    USER_PROFILE
}
