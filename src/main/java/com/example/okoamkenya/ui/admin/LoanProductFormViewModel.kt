/*
 * Backs an admin form for creating or editing a loan product, keeping every field in one
 * LoanProductFormUiState inside a StateFlow that the UI observes. On creation it launches an
 * authentication check, and when a productId is present in the saved state it also loads that
 * product and copies its values into the form as strings and lists. Change handlers filter numeric
 * text with regexes and clear the matching field error. saveProduct validates synchronously first,
 * then calls the repository's update or create method depending on edit mode, and reports
 * isSaving, error and isSuccess back through the same state.
 */
package com.example.okoamkenya.ui.admin

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AdminLoanRepository
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.model.loans.InterestRateType
import com.example.okoamkenya.model.loans.products.InterestRatePeriod
import com.example.okoamkenya.model.loans.products.LoanProductStatus
import com.example.okoamkenya.model.loans.products.ProductType
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoanProductFormViewModel(
    savedStateHandle: SavedStateHandle,
    private val adminRepository: AdminLoanRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * The single source of form state; every change goes through update, which applies the lambda
     * atomically against the current value, so each lambda only builds a new copy and has no side
     * effects.
     */
    private val _uiState = MutableStateFlow(LoanProductFormUiState())
    val uiState: StateFlow<LoanProductFormUiState> = _uiState.asStateFlow()

    /**
     * Read with the typed SavedStateHandle getter, so the value is null whenever the key was never
     * set.
     */
    private val productId: Int? = savedStateHandle["productId"] // null for add mode

    /**
     * Both coroutines are launched independently in viewModelScope, so the auth result and the
     * product load may land in the state in either order.
     */
    init {
        checkAuthentication()
        productId?.let { loadProduct() }
    }

    /**
     * The three failure paths (not authenticated, no user, exception) all end with isCheckingAuth
     * false and sessionExpired true. A user with no first name is shown as "User".
     */
    fun checkAuthentication() {
        // Every branch sets isCheckingAuth to false, so the UI's checking state always ends once
        // this coroutine finishes.
        viewModelScope.launch {
            try {
                if (!authRepository.isAuthenticated()) {
                    _uiState.update { it.copy(isCheckingAuth = false, sessionExpired = true) }
                    return@launch
                }
                val user = authRepository.getCurrentUser()
                if (user == null) {
                    _uiState.update { it.copy(isCheckingAuth = false, sessionExpired = true) }
                    return@launch
                }
                _uiState.update { it.copy(isCheckingAuth = false, userName = user.firstName ?: "User") }
            } catch (e: Exception) {
                Log.e("LoanProductFormViewModel", "Auth check failed", e)
                _uiState.update { it.copy(isCheckingAuth = false, sessionExpired = true) }
            }
        }
    }

    /**
     * Called only from init when productId is non-null, which is what makes the non-null assertion
     * below hold.
     */
    private fun loadProduct() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingProduct = true) }

            // The repository returns a Result, so success and failure are handled by chained
            // callbacks rather than try/catch.
            adminRepository.getLoanProduct(productId!!)
                .onSuccess { product ->
                    _uiState.update {
                        // Numbers become strings so the same text fields and input filters serve
                        // both modes; nullable values fall back to "" or an empty list, and a
                        // missing icon falls back to "account_balance". isEditMode turns true only
                        // here, so after a failed load saveProduct takes the create branch.
                        it.copy(
                            isEditMode = true,
                            productId = product.id,
                            name = product.name,
                            description = product.description,
                            shortDescription = product.shortDescription ?: "",
                            minAmount = product.minAmount.toString(),
                            maxAmount = product.maxAmount.toString(),
                            interestRate = product.interestRate.toString(),
                            interestFeeFlat = product.interestFeeFlat.toString(),
                            interestRatePeriod = product.interestRatePeriod,
                            repaymentFrequency = product.repaymentFrequency,
                            interestRateType = product.interestRateType,
                            minDurationMonths = product.minDurationMonths.toString(),
                            maxDurationMonths = product.maxDurationMonths.toString(),
                            processingFeePercentage = product.processingFeePercentage?.toString() ?: "",
                            processingFeeFlat = product.processingFeeFlat?.toString() ?: "",
                            requirements = product.requirements?.toMutableList() ?: mutableListOf(),
                            features = product.features?.toMutableList() ?: mutableListOf(),
                            benefits = product.benefits?.toMutableList() ?: mutableListOf(),
                            requiresCollateral = product.requiresCollateral,
                            requiresGuarantor = product.requiresGuarantor,
                            iconName = product.iconName ?: "account_balance",
                            status = product.status == LoanProductStatus.ACTIVE,
                            isLoadingProduct = false
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update {
                        // Leaves every form field at its default and shows the exception message,
                        // or a generic one when the message is null.
                        it.copy(error = e.message ?: "Failed to load product", isLoadingProduct = false)
                    }
                }
        }
    }
    /**
     * Enum pickers need no filtering or error clearing because every value they can pass is valid.
     */
    fun onInterestRatePeriodChange(value: InterestRatePeriod) {
        _uiState.update { it.copy(interestRatePeriod = value) }
    }

    fun onRepaymentFrequencyChange(value: RepaymentFrequency) {
        _uiState.update { it.copy(repaymentFrequency = value) }
    }
    // ========== Form Updates ==========
    fun onNameChange(value: String) {
        // Typing clears the field's error right away; it is set again only by validateInputs
        // during the next save.
        _uiState.update { it.copy(name = value, nameError = null) }
    }

    fun onDescriptionChange(value: String) {
        _uiState.update { it.copy(description = value, descriptionError = null) }
    }

    /**
     * Short description has no validation or error field; a blank value is sent as null on save.
     */
    fun onShortDescriptionChange(value: String) {
        _uiState.update { it.copy(shortDescription = value) }
    }

    fun onMinAmountChange(value: String) {
        // Accepts digits with at most one dot and up to two decimals, e.g. "1500", "1500.5", "12."
        // and "." all pass, while "1.234" or "1a" are rejected. A rejected keystroke skips the
        // update, so the field keeps its previous text.
        if (value.isEmpty() || value.matches(Regex("^\\d*\\.?\\d{0,2}\$"))) {
            _uiState.update { it.copy(minAmount = value, minAmountError = null) }
        }
    }

    fun onMaxAmountChange(value: String) {
        if (value.isEmpty() || value.matches(Regex("^\\d*\\.?\\d{0,2}\$"))) {
            _uiState.update { it.copy(maxAmount = value, maxAmountError = null) }
        }
    }

    fun onInterestRateChange(value: String) {
        if (value.isEmpty() || value.matches(Regex("^\\d*\\.?\\d{0,2}\$"))) {
            _uiState.update { it.copy(interestRate = value, interestRateError = null) }
        }
    }

    fun onInterestRateTypeChange(value: InterestRateType) {
        _uiState.update { it.copy(interestRateType = value) }
    }

    fun onMinDurationChange(value: String) {
        // Durations are whole months only: "12" passes, "12.5" or "-1" is ignored, and an empty
        // string is let through so the field can be cleared.
        if (value.isEmpty() || value.matches(Regex("^\\d+\$"))) {
            _uiState.update { it.copy(minDurationMonths = value, minDurationError = null) }
        }
    }

    fun onMaxDurationChange(value: String) {
        if (value.isEmpty() || value.matches(Regex("^\\d+\$"))) {
            _uiState.update { it.copy(maxDurationMonths = value, maxDurationError = null) }
        }
    }

    fun onProcessingFeePercentageChange(value: String) {
        if (value.isEmpty() || value.matches(Regex("^\\d*\\.?\\d{0,2}\$"))) {
            // Processing fees use the same two-decimal filter but have no error field; on save,
            // unparsable text such as "" or "." is sent as null.
            _uiState.update { it.copy(processingFeePercentage = value) }
        }
    }

    fun onProcessingFeeFlatChange(value: String) {
        if (value.isEmpty() || value.matches(Regex("^\\d*\\.?\\d{0,2}\$"))) {
            _uiState.update { it.copy(processingFeeFlat = value) }
        }
    }

    /**
     * Blank input is ignored and the stored entry is trimmed; duplicates are allowed.
     */
    fun addRequirement(requirement: String) {
        if (requirement.isNotBlank()) {
            // The list is copied before adding so the new state holds a different list; mutating
            // the existing list in place would leave the StateFlow value equal to itself and no
            // new value would be emitted.
            _uiState.update { current ->
                val newList = current.requirements.toMutableList()
                newList.add(requirement.trim())
                current.copy(requirements = newList)
            }
        }
    }

    /**
     * index must lie within the current list, since removeAt throws IndexOutOfBoundsException
     * otherwise; the list is copied here for the same reason as in addRequirement.
     */
    fun removeRequirement(index: Int) {
        _uiState.update { current ->
            val newList = current.requirements.toMutableList()
            newList.removeAt(index)
            current.copy(requirements = newList)
        }
    }

    /**
     * Same rules as addRequirement, applied to the features list.
     */
    fun addFeature(feature: String) {
        if (feature.isNotBlank()) {
            _uiState.update { current ->
                val newList = current.features.toMutableList()
                newList.add(feature.trim())
                current.copy(features = newList)
            }
        }
    }

    fun removeFeature(index: Int) {
        _uiState.update { current ->
            val newList = current.features.toMutableList()
            newList.removeAt(index)
            current.copy(features = newList)
        }
    }

    /**
     * Same rules as addRequirement, applied to the benefits list.
     */
    fun addBenefit(benefit: String) {
        if (benefit.isNotBlank()) {
            _uiState.update { current ->
                val newList = current.benefits.toMutableList()
                newList.add(benefit.trim())
                current.copy(benefits = newList)
            }
        }
    }

    fun removeBenefit(index: Int) {
        _uiState.update { current ->
            val newList = current.benefits.toMutableList()
            newList.removeAt(index)
            current.copy(benefits = newList)
        }
    }

    /**
     * Flips the current value inside update, so two quick toggles always read the latest state
     * rather than a stale one.
     */
    fun toggleRequiresCollateral() {
        _uiState.update { it.copy(requiresCollateral = !it.requiresCollateral) }
    }

    fun toggleRequiresGuarantor() {
        _uiState.update { it.copy(requiresGuarantor = !it.requiresGuarantor) }
    }


    /**
     * Same two-decimal filter as the other amounts; text that does not parse is sent as null on
     * save.
     */
    fun onInterestFeeFlatChange(value: String) {
        if (value.isEmpty() || value.matches(Regex("^\\d*\\.?\\d{0,2}\$"))) {
            _uiState.update { it.copy(interestFeeFlat = value) }
        }
    }

    /**
     * These setters write the raw value with no filtering and clear no errors.
     */
    fun updateOfficerNumber(value: String) = _uiState.update { it.copy(officerNumber = value) }
    fun updatePurpose(value: String) = _uiState.update { it.copy(purpose = value) }
    fun updateType(value: ProductType) = _uiState.update { it.copy(type = value) }
    fun updateSchedule(value: String) = _uiState.update { it.copy(schedule = value) }
    fun updateRepaymentDays(value: String) = _uiState.update { it.copy(repaymentDays = value) }
    fun updateLateFeePercentage(value: String) = _uiState.update { it.copy(lateFeePercentage = value) }
    fun updateMinimumAccountBalance(value: String) = _uiState.update { it.copy(minimumAccountBalance = value) }
    /**
     * status holds true when a loaded product had LoanProductStatus.ACTIVE, as set in loadProduct.
     */
    fun updateStatus(value: Boolean) = _uiState.update { it.copy(status = value) }

    fun saveProduct() {
        // Validation runs before any coroutine starts, so invalid input never sets isSaving or
        // reaches the repository.
        if (!validateInputs()) return

        viewModelScope.launch {
            // Clears any earlier error so a stale message is not shown while the save is in
            // flight.
            _uiState.update { it.copy(isSaving = true, error = null) }

            val result = if (_uiState.value.isEditMode && _uiState.value.productId != null) {
                adminRepository.updateLoanProduct(
                    id = _uiState.value.productId!!,
                    name = _uiState.value.name.trim(),
                    description = _uiState.value.description.trim(),
                    shortDescription = _uiState.value.shortDescription.trim().takeIf { it.isNotBlank() },
                    minAmount = _uiState.value.minAmount.toDouble(),
                    maxAmount = _uiState.value.maxAmount.toDouble(),
                    interestRate = _uiState.value.interestRate.toDouble(),
                    interestFeeFlat = _uiState.value.interestFeeFlat.toDoubleOrNull(),
                    interestRatePeriod = _uiState.value.interestRatePeriod,
                    repaymentFrequency = _uiState.value.repaymentFrequency,
                    interestRateType = _uiState.value.interestRateType,
                    minDurationMonths = _uiState.value.minDurationMonths.toInt(),
                    maxDurationMonths = _uiState.value.maxDurationMonths.toInt(),
                    processingFeePercentage = _uiState.value.processingFeePercentage.toDoubleOrNull(),
                    processingFeeFlat = _uiState.value.processingFeeFlat.toDoubleOrNull(),
                    requirements = _uiState.value.requirements.takeIf { it.isNotEmpty() },
                    features = _uiState.value.features.takeIf { it.isNotEmpty() },
                    benefits = _uiState.value.benefits.takeIf { it.isNotEmpty() },
                    requiresCollateral = _uiState.value.requiresCollateral,
                    requiresGuarantor = _uiState.value.requiresGuarantor,
                    iconName = _uiState.value.iconName
                )
            } else {
                // Takes the same arguments as the update call apart from id; empty lists and a
                // blank short description are sent as null rather than as empty values.
                adminRepository.createLoanProduct(
                    name = _uiState.value.name.trim(),
                    description = _uiState.value.description.trim(),
                    shortDescription = _uiState.value.shortDescription.trim().takeIf { it.isNotBlank() },
                    minAmount = _uiState.value.minAmount.toDouble(),
                    maxAmount = _uiState.value.maxAmount.toDouble(),
                    interestRate = _uiState.value.interestRate.toDouble(),
                    interestFeeFlat = _uiState.value.interestFeeFlat.toDoubleOrNull(),
                    interestRatePeriod = _uiState.value.interestRatePeriod,
                    repaymentFrequency = _uiState.value.repaymentFrequency,
                    interestRateType = _uiState.value.interestRateType,
                    minDurationMonths = _uiState.value.minDurationMonths.toInt(),
                    maxDurationMonths = _uiState.value.maxDurationMonths.toInt(),
                    processingFeePercentage = _uiState.value.processingFeePercentage.toDoubleOrNull(),
                    processingFeeFlat = _uiState.value.processingFeeFlat.toDoubleOrNull(),
                    requirements = _uiState.value.requirements.takeIf { it.isNotEmpty() },
                    features = _uiState.value.features.takeIf { it.isNotEmpty() },
                    benefits = _uiState.value.benefits.takeIf { it.isNotEmpty() },
                    requiresCollateral = _uiState.value.requiresCollateral,
                    requiresGuarantor = _uiState.value.requiresGuarantor,
                    iconName = _uiState.value.iconName
                )
            }

            // On failure the entered values stay in the form, so the user can correct them and
            // call saveProduct again.
            result
                .onSuccess {
                    // isSuccess stays true until resetState clears it.
                    _uiState.update {
                        it.copy(
                            isSaving = false,
                            error = null,
                            isSuccess = true
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update {
                        // Falls back to a generic message when the exception has none.
                        it.copy(error = e.message ?: "Failed to save product", isSaving = false)
                    }
                }
        }
    }

    /**
     * Checks every rule instead of stopping at the first failure, so all field errors appear
     * together, then writes all seven error fields in one update.
     */
    private fun validateInputs(): Boolean {
        val state = _uiState.value
        var isValid = true
        val errorMap = mutableMapOf<String, String?>()

        // Length is measured after trimming, e.g. "  ab " becomes "ab", length 2, which fails.
        if (state.name.trim().length < 3) {
            errorMap["name"] = "Name must be at least 3 characters"
            isValid = false
        }

        if (state.description.trim().length < 10) {
            errorMap["description"] = "Description must be at least 10 characters"
            isValid = false
        }

        val minAmount = state.minAmount.toDoubleOrNull()
        val maxAmount = state.maxAmount.toDoubleOrNull()

        if (minAmount == null || minAmount <= 0) {
            errorMap["minAmount"] = "Enter valid minimum amount"
            isValid = false
        }

        if (maxAmount == null || maxAmount <= 0) {
            errorMap["maxAmount"] = "Enter valid maximum amount"
            isValid = false
        }

        // Overwrites any earlier maxAmount message: with min 5 and max 0 both rules fail, and the
        // field shows "Maximum must be greater than minimum". Equal amounts also fail, e.g. 1000
        // and 1000.
        if (minAmount != null && maxAmount != null && minAmount >= maxAmount) {
            errorMap["maxAmount"] = "Maximum must be greater than minimum"
            isValid = false
        }

        val interestRate = state.interestRate.toDoubleOrNull()
        // Accepts 0 < rate <= 100, so 100 passes and 0 fails.
        if (interestRate == null || interestRate <= 0 || interestRate > 100) {
            errorMap["interestRate"] = "Enter valid interest rate (0-100)"
            isValid = false
        }

        val minDuration = state.minDurationMonths.toIntOrNull()
        val maxDuration = state.maxDurationMonths.toIntOrNull()

        if (minDuration == null || minDuration <= 0) {
            errorMap["minDuration"] = "Enter valid minimum duration"
            isValid = false
        }

        if (maxDuration == null || maxDuration <= 0) {
            errorMap["maxDuration"] = "Enter valid maximum duration"
            isValid = false
        }

        // Unlike the amounts, equal durations pass, e.g. 6 and 6 months; only min greater than max
        // fails.
        if (minDuration != null && maxDuration != null && minDuration > maxDuration) {
            errorMap["maxDuration"] = "Maximum must be greater than or equal to minimum"
            isValid = false
        }

        // Fields absent from errorMap read as null, which clears any error left from an earlier
        // save.
        _uiState.update {
            it.copy(
                nameError = errorMap["name"],
                descriptionError = errorMap["description"],
                minAmountError = errorMap["minAmount"],
                maxAmountError = errorMap["maxAmount"],
                interestRateError = errorMap["interestRate"],
                minDurationError = errorMap["minDuration"],
                maxDurationError = errorMap["maxDuration"]
            )
        }

        return isValid
    }

    /**
     * Clears isSuccess, which saveProduct leaves set until this is called, so a later successful
     * save can be noticed again.
     */
    fun resetState() {
        _uiState.update { it.copy(error = null, isSuccess = false) }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    /**
     * Meant to be called once the UI has reacted to sessionExpired, so the same expiry is not
     * handled twice.
     */
    fun onSessionExpiredHandled() {
        _uiState.update { it.copy(sessionExpired = false) }
    }

    // Helper function to populate form with template
    fun applyTemplate(
        name: String,
        rate: String,
        period: InterestRatePeriod,
        frequency: RepaymentFrequency,
        minAmount: String,
        maxAmount: String,
        minMonths: String,
        maxMonths: String
    ) {
        // Writes the values straight into state without the input regexes and without clearing
        // field errors; they are checked only by validateInputs during the next save.
        _uiState.update {
            it.copy(
                name = name,
                interestRate = rate,
                interestRatePeriod = period,
                repaymentFrequency = frequency,
                minAmount = minAmount,
                maxAmount = maxAmount,
                minDurationMonths = minMonths,
                maxDurationMonths = maxMonths
            )
        }
    }
}
