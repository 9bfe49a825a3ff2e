/*
 * Checks the document requirement lists that DocumentRequirementFactory builds: which groups are
 * required, when a group counts as complete, and the OCR, face-detection, quality and required
 * flags of each type. Groups are keyed by name once, so each test can look them up directly.
 */
package com.example.okoamkenya

import com.example.okoamkenya.model.loans.documents.DocumentRequirementFactory
import com.example.okoamkenya.model.loans.documents.DocumentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The requirement list every application's upload screen shows, and what each type must pass. */
class DocumentRequirementsTest {
    /**
     * associateBy returns an insertion-ordered map, so filtering its values still gives the
     * factory's group order. A repeated name would keep only the last group.
     */
    private val groups = DocumentRequirementFactory.getDocumentGroups().associateBy { it.name }

    @Test
    fun requiredGroupsNeedEverySide() {
        assertEquals(listOf("National ID", "Proof of Income"), groups.values.filter { it.isRequired }.map { it.name })
        val id = groups.getValue("National ID")
        // The front of the ID plus proof of income leaves the ID group short only of the back. So
        // it is incomplete, and NATIONAL_ID_BACK is its single missing type.
        val frontOnly = listOf(DocumentType.NATIONAL_ID_FRONT, DocumentType.PROOF_OF_INCOME)
        assertFalse(id.isComplete(frontOnly))
        assertEquals(listOf(DocumentType.NATIONAL_ID_BACK), id.getMissingTypes(frontOnly))
        assertTrue(id.isComplete(frontOnly + DocumentType.NATIONAL_ID_BACK))
    }

    @Test
    fun idSidesAreReadAndPayslipsAreOptional() {
        val front = DocumentRequirementFactory.getRequirementForType(DocumentType.NATIONAL_ID_FRONT)
        val back = DocumentRequirementFactory.getRequirementForType(DocumentType.NATIONAL_ID_BACK)
        // Only the front needs face detection, and the front's minimum quality is 50 against the
        // back's 45.
        assertTrue(front.requiresOCR && front.requiresFaceDetection && front.minQualityScore == 50)
        assertTrue(back.requiresOCR && !back.requiresFaceDetection && back.minQualityScore == 45)
        assertFalse(DocumentRequirementFactory.getRequirementForType(DocumentType.PAYSLIP).required)
        assertTrue(DocumentRequirementFactory.getRequirementForType(DocumentType.PROOF_OF_INCOME).required)
    }
}
