package com.example.okoamkenya.model.loans.applications

//// Extension request data class
data class ConsentExtensionRequest(
    val days: Int,
    val reason: String
)
