package com.example.okoamkenya.ui.profile

// ── State ─────────────────────────────────────────────────────────────────────

data class EditProfileUiState(
    val firstName: String = "",
    val lastName: String = "",
    val nationalId: String = "",
    val dateOfBirth: String = "",
    val gender: String = "",
    val address: String = "",
    val city: String = "",
    val county: String = "",
    val monthlyIncome: String = "",
    val employmentStatus: String = "",
    val employer: String = "",
    val occupation: String = "",
    val nextOfKinName: String = "",
    val nextOfKinPhone: String = "",
    val nextOfKinRelationship: String = "",
    val bankName: String = "",
    val accountNumber: String = "",
    val accountName: String = "",
    val isLoading: Boolean = false,
    val isInitializing: Boolean = true,
    val errorMessage: String? = null,
    val isSaving: Boolean = false,
    val profileUpdated: Boolean = false,
    val requiresLogin: Boolean = false,
    // Validation errors per field
    val firstNameError: String? = null,
    val lastNameError: String? = null,
    val dateOfBirthError: String? = null,
    val nationalIdError: String? = null,
    val phoneError: String? = null,
    val incomeError: String? = null,
    val mandatoryFieldsComplete: Boolean = false,  // Whether mandatory fields are complete
    val profileCompletionPercentage: Int = 0,      // Profile completion %
    val missingMandatoryFields: List<String> = emptyList(),  // Which mandatory fields are missing
)
