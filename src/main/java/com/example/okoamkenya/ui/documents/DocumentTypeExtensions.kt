package com.example.okoamkenya.ui.documents

import com.example.okoamkenya.model.loans.documents.DocumentType

/** True for back-side enum values (NATIONAL_ID_BACK, GUARANTOR_ID_BACK). */
fun DocumentType.isBackSide(): Boolean = name.endsWith("_BACK")

/** True for document types that belong to the user (not guarantor). */
fun DocumentType.isUserLevel(): Boolean =
    this in setOf(DocumentType.NATIONAL_ID_FRONT, DocumentType.NATIONAL_ID_BACK, DocumentType.PROOF_OF_INCOME)

/**
 * Returns the paired front enum for a back-side type (e.g. NATIONAL_ID_BACK → NATIONAL_ID_FRONT).
 * Throws if called on a type that has no front counterpart.
 */
fun DocumentType.pairedFrontType(): DocumentType = when (this) {
    // Only the two ID back sides map to a front type. Every other type throws, so check
    // isBackSide() before calling this.
    DocumentType.NATIONAL_ID_BACK  -> DocumentType.NATIONAL_ID_FRONT
    DocumentType.GUARANTOR_ID_BACK -> DocumentType.GUARANTOR_ID_FRONT
    else -> throw IllegalArgumentException("$name has no paired front type")
}
