/*
 * Lists every status value a loan application can hold.
 */
package com.example.okoamkenya.model.loans.applications

import com.google.gson.annotations.SerializedName

// Backend uppercase status values
enum class LoanApplicationStatus {
    /**
     * Gson reads and writes each constant as the exact string in its annotation, so renaming a
     * constant keeps the wire value, while editing a string changes it; an unlisted string
     * deserializes to null.
     */
    @SerializedName("DRAFT")
    DRAFT,
    @SerializedName("SUBMITTED")
    SUBMITTED,
    @SerializedName("UNDER_REVIEW")
    UNDER_REVIEW,
    @SerializedName("APPROVED")
    APPROVED,
    @SerializedName("REJECTED")
    REJECTED,
    @SerializedName("DISBURSED")
    DISBURSED,
    @SerializedName("CANCELLED")
    CANCELLED,
    @SerializedName("DOCUMENTS_PENDING")
    DOCUMENTS_PENDING,
    @SerializedName("DOCUMENTS_VERIFIED")
    DOCUMENTS_VERIFIED,
    @SerializedName("AGENT_REVIEW")
    AGENT_REVIEW,
    @SerializedName("AGENT_APPROVED")
    AGENT_APPROVED,
    @SerializedName("AGENT_REJECTED")
    AGENT_REJECTED,
    @SerializedName("CLOSED")
    CLOSED
}
