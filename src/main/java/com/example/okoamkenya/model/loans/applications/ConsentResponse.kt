/*
 * Holds a consent decision string plus optional notes, which default to null.
 */
package com.example.okoamkenya.model.loans.applications

data class ConsentResponse(
    val decision: String,
    val notes: String? = null
)
