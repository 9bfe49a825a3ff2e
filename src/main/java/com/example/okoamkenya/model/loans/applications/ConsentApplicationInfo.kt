package com.example.okoamkenya.model.loans.applications

//// Application info in consent response
data class ConsentApplicationInfo(
    val id: String,
    val applicationNumber: String,
    val consentStatus: String
)
