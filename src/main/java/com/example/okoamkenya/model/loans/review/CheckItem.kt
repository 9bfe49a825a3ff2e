/*
 * Describes one review check; left at its defaults it is optional, incomplete, status PENDING,
 * with null details and empty notes.
 */
package com.example.okoamkenya.model.loans.review

import com.google.gson.JsonElement

import kotlinx.serialization.Serializable

@Serializable
data class CheckItem(
    val required: Boolean = false,
    val status: String = "PENDING",
    val complete: Boolean = false,
    val details: JsonElement? = null,
    val notes: String = ""
)
