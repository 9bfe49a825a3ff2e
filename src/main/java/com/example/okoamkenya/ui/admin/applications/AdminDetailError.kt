/*
 * Sealed hierarchy of three error cases, so a when that covers all of them needs no else branch.
 */
package com.example.okoamkenya.ui.admin.applications

// ─────────────────────────────────────────────────────────────────────────────
// ERROR TYPES
// ─────────────────────────────────────────────────────────────────────────────
sealed class AdminDetailError {
    object Offline:         AdminDetailError()
    object SessionExpired:  AdminDetailError()
    data class Generic(val message: String): AdminDetailError()
}
