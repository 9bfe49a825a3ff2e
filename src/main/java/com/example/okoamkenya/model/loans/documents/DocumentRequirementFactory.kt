/*
 * Maps each document type to its fixed upload rules and defines the fixed set of document groups
 * used to judge completeness. The when over DocumentType is exhaustive, so adding an enum constant
 * stops compilation until it is given a branch here. Every branch returns a fresh
 * DocumentRequirement with a 10 MB limit and the same five MIME types. The branches differ in
 * which side is captured, the quality floor and whether OCR or face detection is asked for. The
 * groups pair front and back types, so an ID group is complete only when both halves are uploaded.
 */
package com.example.okoamkenya.model.loans.documents

object DocumentRequirementFactory {

    /**
     * Returns a new requirement instance on each call. ID fronts demand the highest quality floor
     * (50) and face detection. Backs drop to 45 without face detection, and single-page papers
     * drop to 40 or 30.
     */
    fun getRequirementForType(type: DocumentType): DocumentRequirement {
        return when (type) {
            DocumentType.NATIONAL_ID_FRONT -> {
                DocumentRequirement(
                    type = type,
                    required = true,
                    sides = listOf(DocumentSide.FRONT),
                    minQualityScore = 50,
                    requiresOCR = true,
                    requiresFaceDetection = true,
                    maxFileSizeMB = 10,
                    allowedMimeTypes = listOf(
                        "image/jpeg", "image/jpg", "image/png",
                        "image/webp", "application/pdf"
                    )
                )
            }
            DocumentType.NATIONAL_ID_BACK -> {
                DocumentRequirement(
                    type = type,
                    required = true,
                    sides = listOf(DocumentSide.BACK),
                    minQualityScore = 45,
                    requiresOCR = true,
                    requiresFaceDetection = false,
                    maxFileSizeMB = 10,
                    allowedMimeTypes = listOf(
                        "image/jpeg", "image/jpg", "image/png",
                        "image/webp", "application/pdf"
                    )
                )
            }
            // Guarantor sides mirror the applicant's ID sides in quality and checks but are not
            // required.
            DocumentType.GUARANTOR_ID_FRONT -> {
                DocumentRequirement(
                    type = type,
                    required = false,
                    sides = listOf(DocumentSide.FRONT),
                    minQualityScore = 50,
                    requiresOCR = true,
                    requiresFaceDetection = true,
                    maxFileSizeMB = 10,
                    allowedMimeTypes = listOf(
                        "image/jpeg", "image/jpg", "image/png",
                        "image/webp", "application/pdf"
                    )
                )
            }
            DocumentType.GUARANTOR_ID_BACK -> {
                DocumentRequirement(
                    type = type,
                    required = false,
                    sides = listOf(DocumentSide.BACK),
                    minQualityScore = 45,
                    requiresOCR = true,
                    requiresFaceDetection = false,
                    maxFileSizeMB = 10,
                    allowedMimeTypes = listOf(
                        "image/jpeg", "image/jpg", "image/png",
                        "image/webp", "application/pdf"
                    )
                )
            }
            // Proof of income is the only single-sided type marked required.
            DocumentType.PROOF_OF_INCOME -> {
                DocumentRequirement(
                    type = type,
                    required = true,
                    sides = listOf(DocumentSide.SINGLE),
                    minQualityScore = 40,
                    requiresOCR = false,
                    requiresFaceDetection = false,
                    maxFileSizeMB = 10,
                    allowedMimeTypes = listOf(
                        "image/jpeg", "image/jpg", "image/png",
                        "image/webp", "application/pdf"
                    )
                )
            }
            // Inside this branch the type is PAYSLIP or BANK_STATEMENT, so the required comparison
            // yields false for both.
            DocumentType.PAYSLIP,
            DocumentType.BANK_STATEMENT -> {
                DocumentRequirement(
                    type = type,
                    required = type == DocumentType.PROOF_OF_INCOME,
                    sides = listOf(DocumentSide.SINGLE),
                    minQualityScore = 40,
                    requiresOCR = false,
                    requiresFaceDetection = false,
                    maxFileSizeMB = 10,
                    allowedMimeTypes = listOf(
                        "image/jpeg", "image/jpg", "image/png",
                        "image/webp", "application/pdf"
                    )
                )
            }
            // These types share the lowest quality floor, 30, and need no OCR or face check.
            DocumentType.NATIONAL_ID,
            DocumentType.BUSINESS_REGISTRATION,
            DocumentType.TAX_PIN,
            DocumentType.UTILITY_BILL,
            DocumentType.GUARANTOR_ID,
            DocumentType.OTHER -> {
                DocumentRequirement(
                    type = type,
                    required = false,
                    sides = listOf(DocumentSide.SINGLE),
                    minQualityScore = 30,
                    requiresOCR = false,
                    requiresFaceDetection = false,
                    maxFileSizeMB = 10,
                    allowedMimeTypes = listOf(
                        "image/jpeg", "image/jpg", "image/png",
                        "image/webp", "application/pdf"
                    )
                )
            }
        }
    }

    /**
     * Builds a new list on each call. The Bank Statement group is optional, and PAYSLIP belongs to
     * no group, so it never affects group completeness. For uploads of NATIONAL_ID_FRONT alone,
     * the National ID group reports NATIONAL_ID_BACK as missing.
     */
    fun getDocumentGroups(): List<DocumentGroup> {
        return listOf(
            DocumentGroup(
                name = "National ID",
                requiredTypes = listOf(DocumentType.NATIONAL_ID_FRONT, DocumentType.NATIONAL_ID_BACK),
                isRequired = true
            ),
            DocumentGroup(
                name = "Proof of Income",
                requiredTypes = listOf(DocumentType.PROOF_OF_INCOME),
                isRequired = true
            ),
            DocumentGroup(
                name = "Guarantor ID",
                requiredTypes = listOf(DocumentType.GUARANTOR_ID_FRONT, DocumentType.GUARANTOR_ID_BACK),
                isRequired = false
            ),
            DocumentGroup(
                name = "Bank Statement",
                requiredTypes = listOf(DocumentType.BANK_STATEMENT),
                isRequired = false
            )
        )
    }
}
