/*
 * Wraps loan statistics with a success flag in a single reply object.
 */
package com.example.okoamkenya.model.loans

data class LoanStatsResponse(val success: Boolean, val stats: LoanStats)
