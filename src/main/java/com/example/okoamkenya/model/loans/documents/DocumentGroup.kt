/*
 * Groups document types that must be uploaded together and reports whether an uploaded list covers
 * them.
 */
package com.example.okoamkenya.model.loans.documents

data class DocumentGroup(
    val name: String,
    val requiredTypes: List<DocumentType>,
    val isRequired: Boolean
) {
    /**
     * An empty requiredTypes list makes this return true.
     */
    fun isComplete(uploadedTypes: List<DocumentType>): Boolean {
        return requiredTypes.all { uploadedTypes.contains(it) }
    }

    fun getMissingTypes(uploadedTypes: List<DocumentType>): List<DocumentType> {
        return requiredTypes.filter { !uploadedTypes.contains(it) }
    }
}
