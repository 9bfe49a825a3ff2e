/*
 * Pairs a success flag and message with the affected application's consent info.
 */
package com.example.okoamkenya.model.loans.applications

data class ConsentResponseResult(
    val success: Boolean,
    val message: String,
    val application: ConsentApplicationInfo
)
