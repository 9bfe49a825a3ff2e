/*
 * Holds everything a loan product form screen shows and edits: the product's fields, one nullable
 * error message per validated field, and flags for loading, saving, auth checking, success and
 * session expiry. Amounts, rates, durations and fees are kept as raw strings, while rate period,
 * repayment frequency and rate type are enum choices. As a data class with only vals, any change
 * means a new instance, such as one made by copy().
 */
package com.example.okoamkenya.ui.admin

import com.example.okoamkenya.model.loans.InterestRateType
import com.example.okoamkenya.model.loans.products.InterestRatePeriod
import com.example.okoamkenya.model.loans.products.ProductType
import com.example.okoamkenya.model.loans.products.RepaymentFrequency

/**
 * A default instance describes a blank create form: isEditMode false, productId null, monthly
 * repayment, per-month reducing-balance interest, guarantor required, collateral not, status true.
 * isCheckingAuth starts true, so a fresh state counts as still checking until a copy sets it
 * false. The three lists are built as mutable lists but typed as List, so this type offers no way
 * to change them in place.
 */
data class LoanProductFormUiState(
    val isEditMode: Boolean = false,
    val productId: Int? = null,

    // ── Form fields ───────────────────────────────────────────────────────────
    val name: String = "",
    val description: String = "",
    val shortDescription: String = "",

    // Amount / rate strings
    val minAmount: String = "",
    val maxAmount: String = "",
    val interestRate: String = "",

    val interestRatePeriod: InterestRatePeriod = InterestRatePeriod.PER_MONTH,
    val repaymentFrequency: RepaymentFrequency = RepaymentFrequency.MONTHLY,
    val interestRateType: InterestRateType = InterestRateType.REDUCING_BALANCE,
    val minDurationMonths: String = "",
    val maxDurationMonths: String = "",
    val processingFeePercentage: String = "",
    val processingFeeFlat: String = "",
    val requirements: List<String> = mutableListOf(),
    val features: List<String> = mutableListOf(),
    val benefits: List<String> = mutableListOf(),
    val requiresCollateral: Boolean = false,
    val requiresGuarantor: Boolean = true,
    val iconName: String = "account_balance",

    val nameError: String? = null,
    val descriptionError: String? = null,
    val minAmountError: String? = null,
    val maxAmountError: String? = null,
    val interestRateError: String? = null,
    val minDurationError: String? = null,
    val maxDurationError: String? = null,

    // UI & session state
    val isLoadingProduct: Boolean = false,
    val isSaving: Boolean= false,
    val isCheckingAuth: Boolean = true,
    val error: String? = null,
    val isSuccess: Boolean = false,
    val sessionExpired: Boolean = false,
    val userName: String = "",
    val interestFeeFlat: String = "100",

    // Shown and edited by the form only; the product request has no such fields.
    val officerNumber: String = "",
    val purpose: String = "",
    val type: ProductType? = null,
    val schedule: String = "",
    val repaymentDays: String = "",
    val lateFeePercentage: String = "",
    val minimumAccountBalance: String = "",
    val status: Boolean = true,
    val officerNumberError: String? = null,
    val purposeError: String? = null,
    val typeError: String? = null,
    val scheduleError: String? = null,
    val repaymentFrequencyError: String? = null
)
