/*
 * Backs a profile-editing screen. On creation it fetches the user's profile from AuthRepository
 * and fills an EditProfileUiState with the values, a mandatory-field check and a completion
 * percentage, exposed as a read-only StateFlow. The screen pushes each edit through the
 * on...Change handlers, which copy the new value into the state and clear stale errors.
 * saveProfile checks the session and validates every field before it launches the update with
 * trimmed values, and it reports the outcome through isSaving, profileUpdated, errorMessage and
 * requiresLogin. The screen acknowledges those outcomes with resetState, clearError or
 * onSessionExpiredHandled.
 */
package com.example.okoamkenya.ui.profile

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.model.auth.User
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * AuthRepository is the only dependency, and every profile read, write and session check goes
 * through it.
 */
class EditProfileViewModel(private val authRepository: AuthRepository) :
    ViewModel() {

    companion object {
        private const val TAG = "EditProfileViewModel"
    }

    /**
     * This is the single mutable source of truth. Every change goes through update, which applies
     * its lambda to the latest value atomically, so a handler call and a finishing coroutine
     * cannot overwrite each other's copies.
     */
    private val _uiState = MutableStateFlow(EditProfileUiState())
    val uiState: StateFlow<EditProfileUiState> = _uiState.asStateFlow()

    init {
        // This runs once per ViewModel instance, so the profile is fetched when the ViewModel is
        // created and is not fetched again while the ViewModel lives.
        fetchUserData()
    }

    private fun fetchUserData() {
        viewModelScope.launch {
            // The request starts with the loading flag set and with no earlier error message left
            // on screen.
            _uiState.update {
                it.copy(
                    isLoading = true,
                    errorMessage = null
                )
            }
            Log.d(TAG, "Fetching user profile data...")

            authRepository.getProfile()
                .onSuccess { user ->
                    Log.d(TAG, "User data fetched successfully: ${user.email}")
                    // loadUserData replaces the whole state object, so isLoading has to be cleared
                    // after it and not before.
                    loadUserData(user)
                    _uiState.update {
                        it.copy(
                            isLoading = false
                        )
                    }
                }
                .onFailure { error ->
                    val errorMessage = error.message ?: "Failed to load profile"
                    Log.e(TAG, "Failed to fetch user data: $errorMessage", error)

                    // Whether the session is gone is decided from the message text alone. For
                    // example, "Session expired" or "User not authenticated" sets requiresLogin,
                    // while "Network error" only shows the message.
                    val requiresLogin = errorMessage.contains("session", ignoreCase = true) ||
                            errorMessage.contains("login again", ignoreCase = true) ||
                            errorMessage.contains("authenticated", ignoreCase = true)

                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = errorMessage,
                            requiresLogin = requiresLogin
                        )
                    }
                }
        }
    }

    private fun loadUserData(user: User) {
        Log.d(TAG, "Loading user data into state")

        val missingFields = checkMandatoryFields(user)
        val profileCompletion = calculateProfileCompletion(user)

        // This builds a fresh state instead of copying currentState, so every property not listed
        // here, such as loading, saving, errors and flags, falls back to its constructor default.
        // Nullable User fields become empty strings for the text fields, and monthlyIncome is
        // turned into its text form.
        _uiState.update { currentState ->
            EditProfileUiState(
                firstName = user.firstName,
                lastName = user.lastName,
                nationalId = user.nationalId ?: "",
                dateOfBirth = user.dateOfBirth ?: "",
                gender = user.gender ?: "",
                address = user.address ?: "",
                city = user.city ?: "",
                county = user.county ?: "",
                monthlyIncome = user.monthlyIncome?.toString() ?: "",
                employmentStatus = user.employmentStatus ?: "",
                employer = user.employer ?: "",
                occupation = user.occupation ?: "",
                nextOfKinName = user.nextOfKinName ?: "",
                nextOfKinPhone = user.nextOfKinPhone ?: "",
                nextOfKinRelationship = user.nextOfKinRelationship ?: "",
                bankName = user.bankName ?: "",
                accountNumber = user.accountNumber ?: "",
                accountName = user.accountName ?: "",
                mandatoryFieldsComplete = missingFields.isEmpty(),
                profileCompletionPercentage = profileCompletion,
                missingMandatoryFields = missingFields
            )
        }
    }

    /**
     * Works on the fetched User, not the edited fields, so mandatoryFieldsComplete and
     * missingMandatoryFields hold only what was true at load and edits do not change them.
     */
    private fun checkMandatoryFields(user: User): List<String> {
        val missing = mutableListOf<String>()
        if (user.nationalId.isNullOrBlank()) missing.add("National ID")
        if (user.phoneNumber.isNullOrBlank()) missing.add("Phone Number")
        if (user.dateOfBirth.isNullOrBlank()) missing.add("Date of Birth")
        if (user.address.isNullOrBlank()) missing.add("Address")
        return missing
    }

    /**
     * The score covers 20 items, 19 profile fields plus emailVerified, and uses integer division:
     * 17 filled gives 1700 / 20 = 85, and 19 gives 95. phoneNumber and emailVerified count toward
     * the score although no handler here edits them.
     */
    private fun calculateProfileCompletion(user: User): Int {
        val totalFields = 20
        var completedFields = 0

        if (!user.firstName.isNullOrBlank()) completedFields++
        if (!user.lastName.isNullOrBlank()) completedFields++
        if (!user.nationalId.isNullOrBlank()) completedFields++
        if (!user.phoneNumber.isNullOrBlank()) completedFields++
        if (!user.dateOfBirth.isNullOrBlank()) completedFields++
        if (!user.gender.isNullOrBlank()) completedFields++
        if (!user.address.isNullOrBlank()) completedFields++
        if (!user.city.isNullOrBlank()) completedFields++
        if (!user.county.isNullOrBlank()) completedFields++
        if (user.monthlyIncome != null) completedFields++
        if (!user.employmentStatus.isNullOrBlank()) completedFields++
        if (!user.employer.isNullOrBlank()) completedFields++
        if (!user.occupation.isNullOrBlank()) completedFields++
        if (!user.nextOfKinName.isNullOrBlank()) completedFields++
        if (!user.nextOfKinPhone.isNullOrBlank()) completedFields++
        if (!user.nextOfKinRelationship.isNullOrBlank()) completedFields++
        if (!user.bankName.isNullOrBlank()) completedFields++
        if (!user.accountNumber.isNullOrBlank()) completedFields++
        if (!user.accountName.isNullOrBlank()) completedFields++
        if (user.emailVerified) completedFields++

        return (completedFields * 100) / totalFields
    }

    // ========== INPUT HANDLERS ==========

    fun onFirstNameChange(value: String) {
        // Each handler also clears the screen-wide errorMessage and, for fields that
        // validateFields can flag, that field's own error, so an old message disappears as soon as
        // the user types.
        _uiState.update { it.copy(firstName = value, errorMessage = null, firstNameError = null) }
    }

    fun onLastNameChange(value: String) {
        _uiState.update { it.copy(lastName = value, errorMessage = null, lastNameError = null) }
    }

    /**
     * A keystroke that fails the filter is dropped rather than reported: a non-digit or a 15th
     * digit leaves the state unchanged. The 7-digit minimum is only enforced on save.
     */
    fun onNationalIdChange(value: String) {
        // Keep only numbers, but allow any length up to 14 for typing
        if (value.isEmpty() || value.matches(Regex("^\\d*$")) && value.length <= 14) {
            _uiState.update { it.copy(nationalId = value, errorMessage = null, nationalIdError = null) }
        }
    }

    fun onDateOfBirthChange(value: String) {
        _uiState.update { it.copy(dateOfBirth = value, errorMessage = null, dateOfBirthError = null) }
    }

    fun onGenderChange(value: String) {
        _uiState.update { it.copy(gender = value, errorMessage = null) }
    }

    fun onAddressChange(value: String) {
        _uiState.update { it.copy(address = value, errorMessage = null) }
    }

    fun onCityChange(value: String) {
        _uiState.update { it.copy(city = value, errorMessage = null) }
    }

    fun onCountyChange(value: String) {
        _uiState.update { it.copy(county = value, errorMessage = null) }
    }

    fun onMonthlyIncomeChange(value: String) {
        // Allow numbers and single dot
        if (value.isEmpty() || value.matches(Regex("^\\d*\\.?\\d{0,2}$"))) {
            _uiState.update { it.copy(monthlyIncome = value, errorMessage = null, incomeError = null) }
        }
    }

    fun onEmploymentStatusChange(value: String) {
        _uiState.update { it.copy(employmentStatus = value, errorMessage = null) }
    }

    fun onEmployerChange(value: String) {
        _uiState.update { it.copy(employer = value, errorMessage = null) }
    }

    fun onOccupationChange(value: String) {
        _uiState.update { it.copy(occupation = value, errorMessage = null) }
    }

    fun onNextOfKinNameChange(value: String) {
        _uiState.update { it.copy(nextOfKinName = value, errorMessage = null) }
    }

    fun onNextOfKinPhoneChange(value: String) {
        _uiState.update { it.copy(nextOfKinPhone = value, errorMessage = null, phoneError = null) }
    }

    fun onNextOfKinRelationshipChange(value: String) {
        _uiState.update { it.copy(nextOfKinRelationship = value, errorMessage = null) }
    }

    fun onBankNameChange(value: String) {
        _uiState.update { it.copy(bankName = value, errorMessage = null) }
    }

    fun onAccountNumberChange(value: String) {
        _uiState.update { it.copy(accountNumber = value, errorMessage = null) }
    }

    fun onAccountNameChange(value: String) {
        _uiState.update { it.copy(accountName = value, errorMessage = null) }
    }

    // ========== SAVE PROFILE ==========

    fun saveProfile() {
        // The session check and validation run on the caller's thread before any coroutine starts,
        // so an expired session or invalid input returns at once without ever setting isSaving.
        Log.d(TAG, "Attempting to save profile")

        // Check authentication
        if (!authRepository.isAuthenticated()) {
            Log.w(TAG, "User not authenticated")
            // requiresLogin is set directly here, instead of being inferred from error text as on
            // the repository failure paths.
            _uiState.update {
                it.copy(
                    errorMessage = "Your session has expired. Please login again.",
                    requiresLogin = true
                )
            }
            return
        }

        // Validate fields
        if (!validateFields()) {
            Log.w(TAG, "Validation failed")
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isSaving = true,
                    errorMessage = null
                )
            }
            Log.d(TAG, "Starting profile update...")

            // The state is read after isSaving is set, so the snapshot holds the latest edits.
            // Text typed while the request is in flight is not sent.
            val currentState = _uiState.value

            // Parse income
            val monthlyIncome = if (currentState.monthlyIncome.isBlank()) null else {
                // validateFields has already rejected unparseable text, so this yields a number
                // whenever the field is not blank, and a blank field is sent as null.
                currentState.monthlyIncome.trim().toDoubleOrNull()
            }

            // Each text field is trimmed and passed as null when blank, so a field holding only
            // spaces reaches the repository as null rather than as an empty string.
            authRepository.updateProfile(
                firstName = currentState.firstName.trim().ifBlank { null },
                lastName = currentState.lastName.trim().ifBlank { null },
                nationalId = currentState.nationalId.trim().ifBlank { null },
                dateOfBirth = currentState.dateOfBirth.trim().ifBlank { null },
                gender = currentState.gender.trim().ifBlank { null },
                address = currentState.address.trim().ifBlank { null },
                city = currentState.city.trim().ifBlank { null },
                county = currentState.county.trim().ifBlank { null },
                monthlyIncome = monthlyIncome,
                employmentStatus = currentState.employmentStatus.trim().ifBlank { null },
                employer = currentState.employer.trim().ifBlank { null },
                occupation = currentState.occupation.trim().ifBlank { null },
                nextOfKinName = currentState.nextOfKinName.trim().ifBlank { null },
                nextOfKinPhone = currentState.nextOfKinPhone.trim().ifBlank { null },
                nextOfKinRelationship = currentState.nextOfKinRelationship.trim().ifBlank { null },
                bankName = currentState.bankName.trim().ifBlank { null },
                accountNumber = currentState.accountNumber.trim().ifBlank { null },
                accountName = currentState.accountName.trim().ifBlank { null }
            )
                .onSuccess {
                    Log.d(TAG, "Profile updated successfully")
                    // profileUpdated stays true until resetState clears it, which lets the screen
                    // react to the save once and then acknowledge it.
                    _uiState.update {
                        it.copy(
                            isSaving = false,
                            profileUpdated = true,
                            errorMessage = null
                        )
                    }
                }
                .onFailure { error ->
                    val errorMessage = error.message ?: "Failed to update profile"
                    Log.e(TAG, "Profile update failed: $errorMessage", error)

                    // This uses the same message-text test as fetchUserData to decide whether to
                    // send the user back to login.
                    val requiresLogin = errorMessage.contains("session", ignoreCase = true) ||
                            errorMessage.contains("login again", ignoreCase = true) ||
                            errorMessage.contains("authenticated", ignoreCase = true)

                    _uiState.update {
                        it.copy(
                            isSaving = false,
                            errorMessage = errorMessage,
                            requiresLogin = requiresLogin
                        )
                    }
                }
        }
    }

    // ========== VALIDATION ==========

    private fun validateFields(): Boolean {
        // Every rule is checked before returning, so all field errors appear together instead of
        // one per save attempt.
        val currentState = _uiState.value
        var isValid = true
        val errors = mutableMapOf<String, String>()

        // First Name validation
        if (currentState.firstName.trim().isBlank()) {
            errors["firstName"] = "First name is required"
            isValid = false
        } else if (currentState.firstName.trim().length < 2) {
            errors["firstName"] = "First name must be at least 2 characters"
            isValid = false
        }

        // Last Name validation
        if (currentState.lastName.trim().isBlank()) {
            errors["lastName"] = "Last name is required"
            isValid = false
        } else if (currentState.lastName.trim().length < 2) {
            errors["lastName"] = "Last name must be at least 2 characters"
            isValid = false
        }

        // Unlike the other optional fields, an empty ID fails this pattern, so the ID is
        // effectively required. "1234567" and "12345678901234" pass, but "123456" does not.
        if (!currentState.nationalId.matches(Regex("^\\d{7,14}$"))) {
            errors["nationalId"] = "National ID must be 7 and 8 digits"
            isValid = false
        }

        // Date of Birth validation
        if (currentState.dateOfBirth.isNotBlank() && !isValidDateFormat(currentState.dateOfBirth)) {
            // A blank date skips this check entirely, so date of birth stays optional.
            errors["dateOfBirth"] = "Invalid date format. Use YYYY-MM-DD"
            isValid = false
        }

        // Income validation
        if (currentState.monthlyIncome.isNotBlank()) {
            val incomeValue = currentState.monthlyIncome.trim().toDoubleOrNull()
            // The typing filter admits no minus sign, but text loaded from the User by toString()
            // could carry one, which the negative check below catches.
            if (incomeValue == null) {
                errors["income"] = "Invalid amount"
                isValid = false
            } else if (incomeValue < 0) {
                errors["income"] = "Amount must be positive"
                isValid = false
            }
        }

        // Phone validation for next of kin
        if (currentState.nextOfKinPhone.isNotBlank() && !isValidKenyanPhone(currentState.nextOfKinPhone)) {
            errors["phone"] = "Invalid Kenyan phone number (e.g., 0712345678)"
            isValid = false
        }

        // Update error state
        _uiState.update {
            // All six error fields are written every time. A field that now passes gets null from
            // the map, so its old error is removed.
            it.copy(
                firstNameError = errors["firstName"],
                lastNameError = errors["lastName"],
                dateOfBirthError = errors["dateOfBirth"],
                nationalIdError = errors["nationalId"],
                phoneError = errors["phone"],
                incomeError = errors["income"]
            )
        }

        return isValid
    }

    /**
     * The checks are layered. The regex fixes the shape, the numeric ranges reject values such as
     * "2024-13-01" or year 1850, and the final parse rejects any date after the current moment.
     */
    private fun isValidDateFormat(date: String): Boolean {
        val dateRegex = "^\\d{4}-\\d{2}-\\d{2}$".toRegex()
        if (!dateRegex.matches(date.trim())) return false

        val parts = date.trim().split("-")
        if (parts.size != 3) return false

        val year = parts[0].toIntOrNull() ?: return false
        val month = parts[1].toIntOrNull() ?: return false
        val day = parts[2].toIntOrNull() ?: return false

        if (year < 1900 || year > 2100) return false
        if (month < 1 || month > 12) return false
        if (day < 1 || day > 31) return false

        // Parse the date and reject dates in the future
        return try {
            // A new formatter is built on each call. The parsed value is midnight in the default
            // time zone, so today's date is not in the future and passes.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val parsedDate = sdf.parse(date.trim())
            parsedDate != null && parsedDate.time <= System.currentTimeMillis()
        } catch (e: Exception) {
            false
        }
    }

    private fun isValidKenyanPhone(phone: String): Boolean {
        // Spaces, dashes and every other character except digits and "+" are stripped, so "0712
        // 345 678" becomes "0712345678". The pattern then requires a 0, 254 or +254 prefix, then 1
        // or 7, then eight digits: "+254712345678" passes and "0812345678" fails.
        val cleanPhone = phone.replace(Regex("[^0-9+]"), "")
        val phoneRegex = "^(\\+254|254|0)[17]\\d{8}$".toRegex()
        return phoneRegex.matches(cleanPhone)
    }

    // ========== HELPER METHODS ==========

    fun resetState() {
        // This acknowledges a finished save or a login redirect. Field values and per-field errors
        // are left as they are.
        _uiState.update {
            it.copy(
                errorMessage = null,
                profileUpdated = false,
                requiresLogin = false
            )
        }
    }

    fun clearError() {
        // This dismisses only the screen-wide message; per-field errors stay until their fields
        // are edited or validated again.
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun onSessionExpiredHandled() {
        // This consumes the login redirect so that observers collecting the state again do not
        // navigate a second time.
        _uiState.update { it.copy(requiresLogin = false) }
    }
}
