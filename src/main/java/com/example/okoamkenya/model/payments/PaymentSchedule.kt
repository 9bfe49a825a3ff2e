/*
 * Describes one loan installment and derives, from its amounts and status string, what is still
 * owed and whether it is paid or overdue.
 */
package com.example.okoamkenya.model.payments

/**
 * Represents a single item in the payment schedule
 */
data class PaymentSchedule(
    val id: String,
    val loanId: String,
    val installmentNumber: Int,
    val dueDate: String,
    val principalAmount: Double,
    val interestAmount: Double,
    val totalAmount: Double,
    val paidAmount: Double,
    val penaltyAmount: Double,
    val status: String,
    val paidAt: String?,
    val outstandingBalance: Double
) {
    /**
     * Penalty adds to what is owed: total 1000, penalty 50 and paid 300 give 750.
     */
    fun getRemainingAmount(): Double = totalAmount + penaltyAmount - paidAmount
    
    /**
     * Exact, case-sensitive match, so any other status string counts as neither paid nor overdue.
     */
    fun isPaid(): Boolean = status == "PAID"
    
    fun isOverdue(): Boolean = status == "OVERDUE"
}
