/*
 * State of the commission payment dialog; the commission may be null and the method defaults to
 * M-PESA.
 */
package com.example.okoamkenya.ui.admin.commissions

import com.example.okoamkenya.model.referrals.Commission

data class PaymentDialogState(
    val commission: Commission? = null,
    val paymentReference: String = "",
    val paymentMethod: String = "M-PESA",
    val isProcessing: Boolean = false
)
