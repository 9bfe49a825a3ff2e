/*
 * Drives the payment screen for one loan. It checks the session, loads the loan, then loads its
 * payments and schedule, starts a payment for a typed amount and phone number, and lets the user
 * record a manual payment. The calls run in a fixed chain: init calls checkAuthentication, which
 * on the first success calls loadLoanDetails, which calls loadPaymentHistory. All results go into
 * one PaymentUiState flow. The screen must reset the one-shot flags (session expired, payment
 * success, record success) through the matching handled or clear methods.
 */
package com.example.okoamkenya.ui.payment

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.okoamkenya.data.AdminLoanRepository
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.data.PaymentRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for payment screen
 */
class PaymentViewModel(
    savedStateHandle: SavedStateHandle,
    private val paymentRepository: PaymentRepository,
    private val loanRepository: AdminLoanRepository,
    private val authRepository: AuthRepository
) : ViewModel() {
    
    /**
     * The loan id comes from the saved-state arguments, and checkNotNull throws
     * IllegalStateException while the ViewModel is being built if the id is missing.
     */
    private val loanId: String = checkNotNull(savedStateHandle["loanId"])
    
    private val _uiState = MutableStateFlow(PaymentUiState())
    val uiState: StateFlow<PaymentUiState> = _uiState.asStateFlow()
    
    /**
     * Guards the loan load so it runs only once. Later auth checks only refresh the session, name
     * and admin fields.
     */
    private var hasLoadedInitially = false
    
    init {
        checkAuthentication()
    }
    
    fun checkAuthentication() {
        // Returns early only when a load is flagged as running and the first load has already
        // started, so repeated calls during that time launch no extra check.
        if (_uiState.value.isLoading && hasLoadedInitially) return
        
        viewModelScope.launch {
            try {
                // An unauthenticated session, a null user and any thrown exception all end the
                // same way: loading stops and isSessionExpired is set.
                if (!authRepository.isAuthenticated()) {
                    _uiState.update { it.copy(isLoading = false, isSessionExpired = true) }
                    return@launch
                }
                
                val user = authRepository.getCurrentUser()
                if (user == null) {
                    _uiState.update { it.copy(isLoading = false, isSessionExpired = true) }
                    return@launch
                }
                
                // A null first name shows as "User". isAdmin is true only for a role equal to
                // ADMIN ignoring case, so "admin" gives true and a null role gives false.
                _uiState.update { 
                    it.copy(
                        isSessionExpired = false,
                        userName = user.firstName ?: "User",
                        isAdmin = user.role?.equals("ADMIN", ignoreCase = true) == true
                    )
                }
                
                // The flag is set before the load is called, so a second check that finishes later
                // does not start a duplicate load.
                if (!hasLoadedInitially) {
                    hasLoadedInitially = true
                    loadLoanDetails()
                }
            } catch (e: Exception) {
                Log.e("PaymentViewModel", "Auth check failed", e)
                _uiState.update { it.copy(isLoading = false, isSessionExpired = true) }
            }
        }
    }
    
    /**
     * Resets the expiry flag once the screen has reacted, so the same expiry is not handled twice.
     */
    fun onSessionExpiredHandled() {
        _uiState.update { it.copy(isSessionExpired = false) }
    }
    
    fun loadLoanDetails() {
        viewModelScope.launch {
            // Only the old error is cleared here. On both success and failure, isLoading ends
            // false.
            _uiState.update { it.copy(error = null) }
            
            loanRepository.getLoan(loanId)
                .onSuccess { loanDetail ->
                    _uiState.update { 
                        it.copy(
                            isLoading = false, 
                            loanDetail = loanDetail,
                            error = null,
                            phoneNumber = loanDetail.user?.phoneNumber ?: ""
                        )
                    }
                    // History loads only after the loan succeeds. By then checkAuthentication has
                    // set isAdmin, which the payments request depends on.
                    loadPaymentHistory()
                }
                .onFailure { e: Throwable ->
                    _uiState.update { 
                        it.copy(isLoading = false, error = e.message ?: "Failed to load loan details")
                    }
                }
        }
    }
    
    fun loadPaymentHistory() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingHistory = true, historyError = null) }

            // Fetch payments and schedule in parallel; one failing must not block the other
            val paymentsDeferred = async {
                // isAdmin is read when this block runs. Admins get all payments for the loan, and
                // other users get only their own.
                if (_uiState.value.isAdmin) {
                    paymentRepository.getPayments(loanId)
                } else {
                    paymentRepository.getMyPayments(loanId)
                }
            }
            val scheduleDeferred = async {
                paymentRepository.getPaymentSchedule(loanId)
            }

            // Both results are awaited in order. A failure is only logged, and the earlier list in
            // state is kept.
            paymentsDeferred.await()
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(paymentHistory = response.payments)
                    }
                }
                .onFailure { e: Throwable ->
                    Log.w("PaymentViewModel", "Payments load failed: ${e.message}")
                }

            scheduleDeferred.await()
                .onSuccess { response ->
                    _uiState.update { it.copy(paymentSchedule = response.schedule) }
                }
                .onFailure { e: Throwable ->
                    Log.w("PaymentViewModel", "Schedule load failed: ${e.message}")
                }

            // Cleared only after both requests finish, whatever their outcome.
            _uiState.update { it.copy(isLoadingHistory = false) }
        }
    }
    
    fun updatePaymentAmount(amount: String) {
        _uiState.update { it.copy(paymentAmount = amount) }
    }
    
    fun updatePhoneNumber(phone: String) {
        _uiState.update { it.copy(phoneNumber = phone) }
    }
    
    fun initiatePayment() {
        // The state is captured before launching, so the request uses the phone number as it was
        // at the moment of the call.
        val state = _uiState.value
        // Blank or non-numeric input returns without any state change. "250.5" gives 250.5, while
        // "1,000" parses to null and is ignored.
        val amount = state.paymentAmount.toDoubleOrNull() ?: return
        
        viewModelScope.launch {
            _uiState.update { it.copy(error = null, isProcessingPayment = true) }
            
            paymentRepository.initiatePayment(
                loanId = loanId,
                amount = amount,
                phoneNumber = state.phoneNumber,
                null
            ).onSuccess {
                // paymentSuccess stays true until clearPaymentSuccess is called.
                _uiState.update { 
                    it.copy(
                        isProcessingPayment = false,
                        paymentSuccess = true
                    )
                }
            }.onFailure { e: Throwable ->
                _uiState.update { 
                    it.copy(
                        isProcessingPayment = false,
                        error = e.message ?: "Payment failed"
                    )
                }
            }
        }
    }
    
    fun clearPaymentSuccess() {
        _uiState.update { it.copy(paymentSuccess = false) }
    }
    
    fun showRecordPaymentDialog() {
        // Opening or closing the dialog also clears any earlier record error, so a new attempt
        // starts clean.
        _uiState.update { it.copy(showRecordPaymentDialog = true, recordPaymentError = null) }
    }
    
    fun hideRecordPaymentDialog() {
        _uiState.update { it.copy(showRecordPaymentDialog = false, recordPaymentError = null) }
    }
    
    fun recordManualPayment(
        amount: Double,
        method: String,
        reference: String,
        notes: String?
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isRecordingPayment = true, recordPaymentError = null) }
            
            paymentRepository.recordPayment(
                loanId = loanId,
                amount = amount,
                method = method,
                reference = reference,
                notes = notes
            ).onSuccess {
                // On success, the dialog closes and the error clears in the same update, so the
                // screen never shows both at once.
                _uiState.update { 
                    it.copy(
                        isRecordingPayment = false,
                        recordPaymentSuccess = true,
                        showRecordPaymentDialog = false,
                        recordPaymentError = null
                    )
                }
                // Reloads the loan, and through it the history, so the new payment appears. This
                // also resets the phone field from the loan.
                loadLoanDetails()
            }.onFailure { e ->
                _uiState.update { 
                    it.copy(
                        isRecordingPayment = false,
                        recordPaymentError = e.message ?: "Failed to record payment"
                    )
                }
            }
        }
    }
    
    /**
     * One-shot flag that the screen resets after showing the recorded-payment confirmation.
     */
    fun clearRecordPaymentSuccess() {
        _uiState.update { it.copy(recordPaymentSuccess = false) }
    }
}
