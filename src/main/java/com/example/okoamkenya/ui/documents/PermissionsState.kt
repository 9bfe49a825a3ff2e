package com.example.okoamkenya.ui.documents

// ✅ PERMISSION STATE
data class PermissionsState(
    val hasLocationAccess: Boolean = false,
    val cameraGranted: Boolean = false
)
