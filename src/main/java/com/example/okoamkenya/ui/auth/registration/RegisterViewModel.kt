/*
 * Holds the registration form's state for a screen and turns it into a sign-up request. Each field
 * setter copies its value into one StateFlow of RegisterUiState and clears that field's error and
 * the banner error. validateReferralCode asks the referral repository for an agent. register runs
 * local checks first, then calls the auth repository while holding a Mutex, so only one request
 * runs at a time. Failures from either repository become an ErrorState by matching words in the
 * exception message. Editing the referral code clears validatedAgent, so the code must be
 * validated again before register will accept it.
 */
package com.example.okoamkenya.ui.auth.registration

import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.ReferralRepository
import com.example.okoamkenya.ui.components.ErrorType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class RegisterViewModel(
    private val authRepository: AuthRepository,
    private val referralRepository: ReferralRepository
) : ViewModel() {
    
    /**
     * Every write goes through update with copy, which applies the change atomically to the
     * current value, so coroutines and UI callbacks do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(RegisterUiState())
    val uiState: StateFlow<RegisterUiState> = _uiState.asStateFlow()
    
    /**
     * Used only with tryLock in register, so a second call while a request is in flight is dropped
     * rather than queued behind the first.
     */
    private val registerMutex = Mutex()
    
    /**
     * Typing into a field clears that field's error and any banner straight away; the error only
     * comes back on the next validateInputs run.
     */
    fun onFirstNameChange(value: String) {
        _uiState.update { 
            it.copy(
                firstName = value,
                firstNameError = null,
                errorState = null
            )
        }
    }
    
    fun onLastNameChange(value: String) {
        _uiState.update { 
            it.copy(
                lastName = value,
                lastNameError = null,
                errorState = null
            )
        }
    }
    
    fun onEmailChange(value: String) {
        _uiState.update { 
            it.copy(
                email = value,
                emailError = null,
                errorState = null
            )
        }
    }
    
    fun onPhoneNumberChange(value: String) {
        _uiState.update { 
            it.copy(
                phoneNumber = value,
                phoneNumberError = null,
                errorState = null
            )
        }
    }
    
    fun onPasswordChange(value: String) {
        _uiState.update { 
            it.copy(
                password = value,
                passwordError = null,
                errorState = null
            )
        }
    }
    
    fun onConfirmPasswordChange(value: String) {
        _uiState.update { 
            it.copy(
                confirmPassword = value,
                confirmPasswordError = null,
                errorState = null
            )
        }
    }
    
    fun onReferralCodeChange(value: String) {
        // The code is uppercased and then trimmed, so " ab12 " is stored as "AB12". Clearing
        // validatedAgent here means an agent found for an earlier code never carries over to the
        // edited one.
        val normalizedCode = value.uppercase().trim()
        _uiState.update { 
            it.copy(
                referralCode = normalizedCode,
                validatedAgent = null,
                referralCodeError = null,
                errorState = null
            )
        }
    }
    
    fun validateReferralCode() {
        val code = _uiState.value.referralCode.trim()
        // An empty code sets a field error without any repository call, and it drops any agent
        // that was shown.
        if (code.isEmpty()) {
            _uiState.update { 
                it.copy(
                    referralCodeError = "Please enter a referral code",
                    validatedAgent = null
                )
            }
            return
        }
        
        // isValidatingReferral is set inside the coroutine, and each result branch resets it, so
        // the flag stays true for exactly the length of the repository call.
        viewModelScope.launch {
            _uiState.update { 
                it.copy(
                    isValidatingReferral = true,
                    referralCodeError = null,
                    errorState = null
                )
            }
            
            referralRepository.validateReferralCode(code)
                .onSuccess { agent ->
                    _uiState.update { 
                        it.copy(
                            isValidatingReferral = false,
                            validatedAgent = agent,
                            referralCodeError = null,
                            errorState = null
                        )
                    }
                }
                .onFailure { exception ->
                    val errorState = when {
                        // The branches are checked in order, so a message that contains both
                        // "network" and "invalid" is shown as a connection error.
                        exception.message?.contains("network", ignoreCase = true) == true -> {
                            ErrorState(
                                title = "Connection Error",
                                message = "Please check your internet connection and try again.",
                                type = ErrorType.WARNING
                            )
                        }
                        exception.message?.contains("not found", ignoreCase = true) == true ||
                        exception.message?.contains("invalid", ignoreCase = true) == true -> {
                            ErrorState(
                                title = "Invalid Referral Code",
                                message = "The referral code you entered is not valid. Please check and try again.",
                                type = ErrorType.WARNING
                            )
                        }
                        else -> ErrorState(
                            title = "Validation Failed",
                            message = exception.message ?: "Could not validate referral code. Please try again.",
                            type = ErrorType.ERROR
                        )
                    }
                    
                    // Every failure, including a network one, marks the field as "Invalid referral
                    // code" alongside the banner.
                    _uiState.update { 
                        it.copy(
                            isValidatingReferral = false,
                            validatedAgent = null,
                            referralCodeError = "Invalid referral code",
                            errorState = errorState
                        )
                    }
                }
        }
    }
    
    /**
     * Unlike the change handlers, this leaves errorState untouched, so a banner from a failed
     * validation stays visible until clearError is called.
     */
    fun clearReferralCode() {
        _uiState.update { 
            it.copy(
                referralCode = "",
                validatedAgent = null,
                referralCodeError = null
            )
        }
    }
    
    fun register() {
        // Validation runs synchronously before any coroutine starts. If it fails, no request is
        // launched and the field errors are already in the state.
        if (!validateInputs()) {
            return
        }
        
        viewModelScope.launch {
            // tryLock does not suspend. It returns false while another register coroutine holds
            // the lock, and that call then ends without touching state. Because the lock is taken
            // outside the try, the finally block only ever unlocks a lock this coroutine owns.
            if (!registerMutex.tryLock()) {
                return@launch
            }
            
            try {
                _uiState.update { it.copy(isLoading = true, errorState = null) }
                
                // The state is read after isLoading is set, so the request uses the field values
                // as they stand at this moment.
                val state = _uiState.value
                
                // Names are trimmed and the email is trimmed and lowercased, while the password is
                // sent exactly as typed. The phone is normalised, so "0712 345 678" goes out as
                // "+254712345678".
                authRepository.register(
                    firstName = state.firstName.trim(),
                    lastName = state.lastName.trim(),
                    email = state.email.trim().lowercase(),
                    phoneNumber = formatPhoneNumber(state.phoneNumber.trim()),
                    password = state.password,
                    referralCode = if (state.validatedAgent != null) state.referralCode else null
                ).onSuccess { authResponse ->
                    _uiState.update { 
                        // navigateToHome is a flag for the screen to act on. It stays true until
                        // resetState replaces the state.
                        it.copy(
                            isLoading = false,
                            isSuccess = true,
                            user = authResponse.user,
                            navigateToHome = true,
                            errorState = null
                        )
                    }
                }.onFailure { exception ->
                    val errorState = when {
                        exception.message?.contains("network", ignoreCase = true) == true -> {
                            ErrorState(
                                title = "Connection Error",
                                message = "Please check your internet connection and try again.",
                                type = ErrorType.WARNING
                            )
                        }
                        // The email check comes before the phone check, so a message naming both
                        // "email" and "phone" with "exists" is reported as an email clash.
                        exception.message?.contains("email", ignoreCase = true) == true &&
                        exception.message?.contains("exists", ignoreCase = true) == true -> {
                            ErrorState(
                                title = "Account Exists",
                                message = "An account with this email already exists. Please login instead.",
                                type = ErrorType.WARNING
                            )
                        }
                        exception.message?.contains("phone", ignoreCase = true) == true &&
                        exception.message?.contains("exists", ignoreCase = true) == true -> {
                            ErrorState(
                                title = "Account Exists",
                                message = "An account with this phone number already exists. Please login instead.",
                                type = ErrorType.WARNING
                            )
                        }
                        exception.message?.contains("weak password", ignoreCase = true) == true -> {
                            ErrorState(
                                title = "Weak Password",
                                message = "Password must be at least 8 characters with uppercase, lowercase, and numbers.",
                                type = ErrorType.INFO
                            )
                        }
                        exception.message?.contains("validation", ignoreCase = true) == true -> {
                            ErrorState(
                                title = "Validation Error",
                                message = exception.message ?: "Please check your input and try again.",
                                type = ErrorType.ERROR
                            )
                        }
                        else -> ErrorState(
                            title = "Registration Failed",
                            message = exception.message ?: "An unexpected error occurred. Please try again.",
                            type = ErrorType.ERROR
                        )
                    }
                    
                    _uiState.update { 
                        it.copy(
                            isLoading = false,
                            errorState = errorState
                        )
                    }
                }
            } finally {
                // This runs after success, after a failure result, and also if the coroutine
                // throws or is cancelled, so a later register call can take the lock again.
                registerMutex.unlock()
            }
        }
    }
    
    /**
     * Every rule is checked rather than stopping at the first failure, so all invalid fields show
     * their errors at once. On failure, new errors are merged into the state, and a field with no
     * new error keeps whatever error it already had. On success, nothing is written.
     */
    private fun validateInputs(): Boolean {
        val state = _uiState.value
        var isValid = true
        var firstNameError: String? = null
        var lastNameError: String? = null
        var emailError: String? = null
        var phoneNumberError: String? = null
        var passwordError: String? = null
        var confirmPasswordError: String? = null
        var referralCodeError: String? = null
        
        if (state.firstName.isBlank()) {
            firstNameError = "First name is required"
            isValid = false
        }
        
        if (state.lastName.isBlank()) {
            lastNameError = "Last name is required"
            isValid = false
        }
        
        // A blank email gets the "required" message, and only a non-blank one is checked for
        // format, so each field shows at most one error.
        if (state.email.isBlank()) {
            emailError = "Email is required"
            isValid = false
        } else if (!isValidEmail(state.email)) {
            emailError = "Invalid email format"
            isValid = false
        }
        
        if (state.phoneNumber.isBlank()) {
            phoneNumberError = "Phone number is required"
            isValid = false
        } else if (!isValidKenyanPhone(state.phoneNumber)) {
            phoneNumberError = "Invalid Kenyan phone number"
            isValid = false
        }
        
        if (state.password.isBlank()) {
            passwordError = "Password is required"
            isValid = false
        } else if (state.password.length < 8) {
            passwordError = "Password must be at least 8 characters"
            isValid = false
        } else if (!isValidPassword(state.password)) {
            passwordError = "Password must contain uppercase, lowercase, and number/special character"
            isValid = false
        }
        
        if (state.confirmPassword.isBlank()) {
            confirmPasswordError = "Please confirm your password"
            isValid = false
        } else if (state.password != state.confirmPassword) {
            confirmPasswordError = "Passwords do not match"
            isValid = false
        }
        
        // Validate referral code if provided
        if (state.referralCode.isNotEmpty() && state.validatedAgent == null) {
            referralCodeError = "Please validate the referral code"
            isValid = false
        }
        
        if (!isValid) {
            _uiState.update { 
                it.copy(
                    firstNameError = firstNameError ?: it.firstNameError,
                    lastNameError = lastNameError ?: it.lastNameError,
                    emailError = emailError ?: it.emailError,
                    phoneNumberError = phoneNumberError ?: it.phoneNumberError,
                    passwordError = passwordError ?: it.passwordError,
                    confirmPasswordError = confirmPasswordError ?: it.confirmPasswordError,
                    referralCodeError = referralCodeError ?: it.referralCodeError
                )
            }
        }
        
        return isValid
    }
    
    private fun isValidEmail(email: String): Boolean {
        // Checked as register sends it, without surrounding spaces.
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    }
    
    private fun isValidKenyanPhone(phone: String): Boolean {
        // Everything except digits and "+" is removed first, so spaces and dashes are allowed.
        // "+254 712-345-678" becomes "+254712345678", which is a prefix, then 7, then eight
        // digits. "0112345678" also matches, through the 0 prefix and the leading 1.
        val cleanPhone = phone.replace(Regex("[^0-9+]"), "")
        val kenyanRegex = Regex("^(\\+254|254|0)[17]\\d{8}$")
        return kenyanRegex.matches(cleanPhone)
    }
    
    /**
     * This is only reached after isValidKenyanPhone has passed, so one of the first three prefixes
     * always applies there. The else branch prepends +254 to anything else.
     */
    private fun formatPhoneNumber(phone: String): String {
        var cleanPhone = phone.replace(Regex("[^0-9+]"), "")
        
        when {
            cleanPhone.startsWith("+254") -> {}
            cleanPhone.startsWith("254") -> cleanPhone = "+$cleanPhone"
            // The leading 0 is replaced by +254, for example "0712345678" becomes "+254712345678".
            // A value that already has 254 only gains the "+".
            cleanPhone.startsWith("0") -> cleanPhone = "+254${cleanPhone.substring(1)}"
            else -> cleanPhone = "+254$cleanPhone"
        }
        
        return cleanPhone
    }
    
    /**
     * Any character that is neither a letter nor a digit counts as special, including a space.
     * "Password" fails for lacking a digit or symbol, while "Password1" and "Pass word" both pass.
     */
    private fun isValidPassword(password: String): Boolean {
        // Password must contain at least one uppercase letter
        val hasUppercase = password.any { it.isUpperCase() }
        
        // Password must contain at least one lowercase letter
        val hasLowercase = password.any { it.isLowerCase() }
        
        // Password must contain at least one digit or special character
        val hasDigitOrSpecial = password.any { it.isDigit() || !it.isLetterOrDigit() }
        
        return hasUppercase && hasLowercase && hasDigitOrSpecial
    }
    
    fun resetState() {
        // Replaces the whole state, including isSuccess, navigateToHome and user, and not only
        // the form fields.
        _uiState.value = RegisterUiState()
    }
    
    /**
     * Only the banner is cleared. Field errors and validatedAgent stay as they are.
     */
    fun clearError() {
        _uiState.update { it.copy(errorState = null) }
    }
}
