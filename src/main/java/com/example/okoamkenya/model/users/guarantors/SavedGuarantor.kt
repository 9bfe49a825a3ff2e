/*
 * Holds one stored guarantor and derives the text used to show it.
 */
package com.example.okoamkenya.model.users.guarantors

data class SavedGuarantor(
    val id: String,
    val userId: String,
    val name: String,
    val phone: String,
    val nationalId: String,
    val relationship: String?,
    val address: String?,
    val email: String?,
    val nickname: String?,
    val isPrimary: Boolean,
    val createdAt: String,
    val updatedAt: String
) {
    /**
     * Uses the nickname unless it is null or blank, otherwise the name.
     */
    val displayName: String get() = nickname?.takeIf { it.isNotBlank() } ?: name

    val summaryLine: String get() = buildString {
        append(phone)
        // A blank ID is left out, so phone "0700" with ID "123" gives "0700 · ID 123", but just
        // "0700" with no ID.
        if (nationalId.isNotBlank()) {
            append(" · ID $nationalId")
        }
    }

    /**
     * Null when the relationship is null or blank.
     */
    val subtitleLine: String? get() = relationship?.takeIf { it.isNotBlank() }
}
