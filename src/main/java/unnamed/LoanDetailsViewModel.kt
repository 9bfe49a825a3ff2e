/*
 * Drives a loan product screen. On creation it checks the session through AuthRepository, fetches
 * one product by the saved "loanId", and seeds amount, duration and repayment frequency from that
 * product's minimums. Each user edit is validated locally and written into one LoanDetailsUiState
 * flow; when the edit is valid, a debounced quote is scheduled from AdminLoanRepository. Two job
 * handles order the work: authJob cancels or skips a running auth coroutine before another starts,
 * and calculationJob keeps only the newest pending quote. Backend quote failures are parsed from
 * their message text and sent to the amount, duration or general error field by keyword.
 */
package unnamed

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.okoamkenya.data.AdminLoanRepository
import com.example.okoamkenya.data.AuthRepository
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import com.example.okoamkenya.ui.utils.LoanDurationManager
import com.example.okoamkenya.ui.utils.ValidationResult
import com.example.okoamkenya.ui.utils.daysToDisplayValue
import com.example.okoamkenya.ui.utils.displayValueToDays

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.json.JSONObject

// ─── ViewModel ────────────────────────────────────────────────────────────────

/**
 * Handles the business logic for the loan details screen:
 *
 * - Loads the loan product on init, using the id from [SavedStateHandle]
 * - Debounces loan calculation calls
 * - Guards [checkAuthentication] against duplicate calls
 * - Classifies load errors so the UI can show the right message
 */
class LoanDetailsViewModel(
    savedStateHandle   : SavedStateHandle,
    private val loanRepository : AdminLoanRepository,
    private val authRepository : AuthRepository
) : ViewModel() {

    /**
     * Throws IllegalStateException when the "loanId" argument is absent, so the ViewModel cannot
     * exist without a product id.
     */
    private val productId: Int = checkNotNull(savedStateHandle.get<Int>("loanId"))

    /**
     * The single state for the screen. Every change goes through update, so the auth, load and
     * calculation coroutines each merge their copy atomically instead of overwriting each other's
     * fields.
     */
    private val _uiState = MutableStateFlow(LoanDetailsUiState())
    val uiState: StateFlow<LoanDetailsUiState> = _uiState.asStateFlow()

    /**
     * Holds the pending or running debounced quote. It is replaced on each schedule and cancelled
     * when an edit makes the input invalid.
     */
    private var calculationJob : Job? = null
    /**
     * Holds whichever auth coroutine is current: either the full auth-and-load flow or the lighter
     * background re-check.
     */
    private var authJob        : Job? = null

    init {
        // Starts the auth-and-load flow as soon as the ViewModel is created, so the screen needs
        // no explicit load call.
        startAuthAndLoad()
    }

    // ── Auth ─────────────────────────────────────────────────────────────

    /**
     * Re-checks authentication. Safe to call multiple times — if a
     * check is already running it is not duplicated.
     */
    fun checkAuthentication() {
        // Guard: don't start a second check while one is running
        if (authJob?.isActive == true) return

        // If we already have data, just re-validate in the background
        if (_uiState.value.loanProduct != null) {
            // The background re-check only flags expiry and leaves isLoading and the loaded
            // product untouched. An exception from isAuthenticated is captured by runCatching and
            // ignored.
            authJob = viewModelScope.launch {
                val result = runCatching { authRepository.isAuthenticated() }
                result.onSuccess { authenticated ->
                    if (!authenticated) {
                        _uiState.update {
                            it.copy(
                                error          = LoanDetailsError.SessionExpired,
                                sessionExpired = true
                            )
                        }
                    }
                }
            }
            // Returning here keeps the loaded product and the user's selections instead of
            // reloading them.
            return
        }

        // No data yet — full auth + load flow
        startAuthAndLoad()
    }

    /** Clears the session-expired flag. */
    fun onSessionExpiredHandled() {
        // Lets the UI consume the one-shot flag once; the error field keeps its SessionExpired
        // value.
        _uiState.update { it.copy(sessionExpired = false) }
    }

    /**
     * Re-fetches the loan product.
     */
    fun retryLoad() {
        // Shows the spinner and clears the old error before the new attempt, because
        // startAuthAndLoad itself only ever sets isLoading to false.
        _uiState.update { it.copy(isLoading = true, error = null) }
        startAuthAndLoad()
    }

    private fun startAuthAndLoad() {
        // Cancels any earlier auth job, including a background re-check, so results from a stale
        // attempt cannot land after the new one.
        authJob?.cancel()
        authJob = viewModelScope.launch {
            try {
                // ── Auth check ────────────────────────────────────────────
                val authenticated = authRepository.isAuthenticated()
                // An unauthenticated session and a missing user both end with the same
                // SessionExpired state, and the product is not fetched.
                if (!authenticated) {
                    _uiState.update {
                        it.copy(
                            isLoading      = false,
                            error          = LoanDetailsError.SessionExpired,
                            sessionExpired = true
                        )
                    }
                    return@launch
                }

                val user = authRepository.getCurrentUser()
                if (user == null) {
                    _uiState.update {
                        it.copy(
                            isLoading      = false,
                            error          = LoanDetailsError.SessionExpired,
                            sessionExpired = true
                        )
                    }
                    return@launch
                }

                // Clears any earlier expiry flag and falls back to "User" when the profile has no
                // first name.
                _uiState.update {
                    it.copy(
                        sessionExpired = false,
                        firstName      = user.firstName ?: "User"
                    )
                }

                // ── Load loan product ─────────────────────────────────────
                loadLoanProduct()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer startAuthAndLoad or by viewModelScope
                // is not reported as a load error.
                throw e
            } catch (e: Exception) {
                // Exceptions thrown by the auth calls end here, while loadLoanProduct reports the
                // repository's Result failures itself.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error     = classifyLoadError(e)
                    )
                }
            }
        }
    }

    private suspend fun loadLoanProduct() {
        loanRepository.getLoanProduct(productId)
            .onSuccess { product ->
                val minDays             = LoanDurationManager.productMonthsToDays(product.minDurationMonths)
                val defaultFrequency    = product.repaymentFrequency
                // The initial duration is the product minimum in months, converted to days and
                // then expressed in units of the product's own repayment frequency, so the
                // duration field and the frequency picker start consistent.
                val defaultDisplayValue = daysToDisplayValue(minDays, defaultFrequency)

                // The amount starts at the product minimum, which validateAmount accepts because
                // its bounds are inclusive. The error is cleared so a retry replaces an earlier
                // failure.
                _uiState.update {
                    it.copy(
                        isLoading           = false,
                        loanProduct         = product,
                        selectedAmount      = product.minAmount,
                        selectedDurationDays = minDays,
                        repaymentFrequency  = defaultFrequency,
                        displayDurationValue = defaultDisplayValue,
                        error               = null
                    )
                }
                // Kick off a calculation for the initial values
                scheduleCalculation()
            }
            .onFailure { throwable ->
                _uiState.update {
                    // Uses the same classification as thrown auth errors, so repository failures
                    // map to Offline or ProductLoadFailed in the same way.
                    it.copy(
                        isLoading = false,
                        error     = classifyLoadError(throwable)
                    )
                }
            }
    }

    // ── Loan calculation ─────────────────────────────────────────────────

    fun updateAmount(amount: Double) {
        // Validates against the loaded product; before loading, the result is always "Product not
        // loaded".
        val err = validateAmount(amount)
        // An invalid amount stops a calculation still running for the earlier values.
        if (err != null) calculationJob?.cancel()
        // The raw amount is stored even when invalid, so the field shows what was typed.
        // isCalculating stays true only if a quote was already running and the new amount is
        // valid.
        _uiState.update {
            it.copy(
                selectedAmount = amount,
                amountError    = err,
                isCalculating  = it.isCalculating && err == null
            )
        }
        if (err == null) scheduleCalculation()
    }

    fun updateRepaymentFrequency(frequency: RepaymentFrequency) {
        // Ignored until a product is loaded, because the clamp needs the product's maximum.
        val product = _uiState.value.loanProduct ?: return

        val currentDays   = _uiState.value.selectedDurationDays
        val absMin        = LoanDurationManager.getAbsoluteMinDays(frequency)
        val maxDays       = LoanDurationManager.productMonthsToDays(product.maxDurationMonths)
        // Clamps against the frequency's absolute floor, not the product minimum. For example,
        // with an absolute minimum of 14 days and a current value of 7, the days become 14. The
        // clamped value can still sit below the product minimum, and validation then reports it.
        val clampedDays   = currentDays.coerceIn(absMin, maxDays)
        val clampedDisplay = daysToDisplayValue(clampedDays, frequency)

        // The error and warning are recomputed for the clamped days under the new frequency.
        val result = LoanDurationManager.validateDuration(
            clampedDays,
            product.minDurationMonths,
            product.maxDurationMonths,
            frequency
        )

        _uiState.update {
            it.copy(
                repaymentFrequency   = frequency,
                selectedDurationDays = clampedDays,
                displayDurationValue = clampedDisplay,
                durationError        = (result as? ValidationResult.Error)?.message,
                durationWarning      = (result as? ValidationResult.Warning)?.message
            )
        }
        scheduleCalculation()
    }

    fun updateDuration(displayValue: Int) {
        val product   = _uiState.value.loanProduct ?: return
        val frequency = _uiState.value.repaymentFrequency
        // The entered number is in units of the current frequency. Converting it back keeps
        // selectedDurationDays as the day count that is sent to the backend.
        val totalDays = displayValueToDays(displayValue, frequency)

        val result = LoanDurationManager.validateDuration(
            totalDays,
            product.minDurationMonths,
            product.maxDurationMonths,
            frequency
        )

        // Only an Error blocks calculation; a Warning still stores its message and lets the quote
        // run.
        if (result is ValidationResult.Error) calculationJob?.cancel()
        // Unlike a frequency change, the typed value is not clamped, so out-of-range input stays
        // visible next to its error.
        _uiState.update {
            it.copy(
                displayDurationValue = displayValue,
                selectedDurationDays = totalDays,
                durationError        = (result as? ValidationResult.Error)?.message,
                durationWarning      = (result as? ValidationResult.Warning)?.message,
                isCalculating        = it.isCalculating && result !is ValidationResult.Error
            )
        }

        if (result !is ValidationResult.Error) scheduleCalculation()
    }

    /** Dismisses the non-blocking duration warning. */
    fun dismissWarning() {
        _uiState.update { it.copy(durationWarning = null) }
    }

    /** Clears the transient error from [generalError]. */
    fun clearSnackbar() {
        // generalError is set only when a quote fails with text that names neither amount nor
        // duration, or with no message at all.
        _uiState.update { it.copy(generalError = null) }
    }

    // ── Duration limits ──────────────────────────────────────────────────

    /**
     * Returns the display-value bounds for the currently selected
     * repayment frequency.
     */
    fun getDisplayLimits(): DisplayLimits {
        // Without a product, returns 1 for all three bounds so a picker still has a non-empty
        // range.
        val product   = _uiState.value.loanProduct ?: return DisplayLimits(1, 1, 1)
        val frequency = _uiState.value.repaymentFrequency
        val absMin    = LoanDurationManager.getAbsoluteMinDays(frequency)
        val recMin    = LoanDurationManager.productMonthsToDays(product.minDurationMonths)
        val maxDays   = LoanDurationManager.productMonthsToDays(product.maxDurationMonths)
        // Returns the frequency's absolute floor, the product minimum and the product maximum,
        // each converted with the frequency that the duration field uses.
        return DisplayLimits(
            daysToDisplayValue(absMin, frequency),
            daysToDisplayValue(recMin, frequency),
            daysToDisplayValue(maxDays, frequency)
        )
    }

    // ── Private: debounced calculation ───────────────────────────────────

    /**
     * Cancels any in-flight calculation job and schedules a new one
     * after [debounceMs] milliseconds.
     */
    private fun scheduleCalculation(debounceMs: Long = 350L) {
        // Example: three amount edits 100 ms apart cancel the first two jobs during their delay,
        // so one quote request goes out 350 ms after the last edit.
        calculationJob?.cancel()
        calculationJob = viewModelScope.launch {
            delay(debounceMs)
            // Reads the state when the delay ends rather than when the job was scheduled, so the
            // quote uses the latest values.
            runCalculation()
        }
    }

    private suspend fun runCalculation() {
        // This snapshot fixes the request; edits made while calculateLoan is suspended schedule a
        // new job, which cancels this one.
        val state   = _uiState.value
        val product = state.loanProduct ?: return
        // A run scheduled by a frequency change whose duration is invalid stops here when it sees
        // the error.
        if (state.amountError != null || state.durationError != null) return
        // A zero or negative amount or day count is never sent, even when no error is recorded.
        if (state.selectedAmount <= 0.0 || state.selectedDurationDays <= 0) return

        _uiState.update { it.copy(isCalculating = true) }

        // generateSchedule is passed through as stored; no method of this class changes it.
        loanRepository.calculateLoan(
            product.id,
            state.selectedAmount,
            state.selectedDurationDays,
            state.repaymentFrequency,
            state.generateSchedule
        )
            .onSuccess { calc ->
                _uiState.update {
                    // A successful quote also clears the amount and duration errors, including
                    // ones reported by an earlier failed quote.
                    it.copy(
                        calculation    = calc,
                        amountError    = null,
                        durationError  = null,
                        isCalculating  = false
                    )
                }
            }
            .onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // Backend errors arrive as text, and parseBackendError decides which field shows
                // them.
                val (amtErr, durErr, general) = parseBackendError(throwable.message)
                _uiState.update {
                    it.copy(
                        isCalculating  = false,
                        amountError    = amtErr,
                        durationError  = durErr,
                        generalError   = general
                    )
                }
            }
    }

    // ── Private: helpers ─────────────────────────────────────────────────

    /**
     * Translates a load-time [Throwable] into a typed [LoanDetailsError].
     */
    private fun classifyLoadError(throwable: Throwable): LoanDetailsError =
        when {
            // Only a DNS failure or a socket timeout counts as offline. Any other exception
            // becomes ProductLoadFailed with its message, or with the fallback text when the
            // message is null.
            throwable is UnknownHostException     ||
                    throwable is SocketTimeoutException   -> LoanDetailsError.Offline
            else -> LoanDetailsError.ProductLoadFailed(
                throwable.message ?: "Could not load loan product. Please try again."
            )
        }

    private fun parseBackendError(
        errorMessage: String?
    ): Triple<String?, String?, String?> {
        if (errorMessage == null) return Triple(null, null, "An unknown error occurred")
        return try {
            // Takes the span from the first opening brace to the last closing brace. For example,
            // HTTP 400 {"message":"Amount too low"} yields the object, whose message then goes to
            // the amount field.
            val jsonStart = errorMessage.indexOf("{")
            val jsonEnd   = errorMessage.lastIndexOf("}") + 1
            if (jsonStart < 0 || jsonEnd <= jsonStart) {
                return categoriseMessage(errorMessage)
            }
            val json = JSONObject(errorMessage.substring(jsonStart, jsonEnd))
            // Prefers "message", then "error". When both are missing or blank, the whole raw text
            // is categorised instead.
            val msg  = json.optString("message").ifBlank { json.optString("error") }
                .takeIf { it.isNotBlank() }
            categoriseMessage(msg ?: errorMessage)
        } catch (e: Exception) {
            // If the text between the braces is not valid JSON, keyword matching runs on the raw
            // text.
            categoriseMessage(errorMessage)
        }
    }

    private fun categoriseMessage(msg: String): Triple<String?, String?, String?> =
        when {
            // Duration keywords are checked first, so "amount exceeds limit for this period" goes
            // to the duration field, not the amount field.
            msg.contains("duration", ignoreCase = true) ||
                    msg.contains("days", ignoreCase = true)     ||
                    msg.contains("period", ignoreCase = true)   ->
                Triple(null, msg, null)
            msg.contains("amount", ignoreCase = true)           ->
                Triple(msg, null, null)
            else ->
                Triple(null, null, msg)
        }

    private fun validateAmount(amount: Double): String? {
        val p = _uiState.value.loanProduct ?: return "Product not loaded"
        return when {
            // Formats with grouping separators and no decimals in the default locale, so 5000.0
            // shows as "Minimum is KES 5,000".
            amount < p.minAmount -> "Minimum is KES ${"%,.0f".format(p.minAmount)}"
            amount > p.maxAmount -> "Maximum is KES ${"%,.0f".format(p.maxAmount)}"
            else                 -> null
        }
    }
}
