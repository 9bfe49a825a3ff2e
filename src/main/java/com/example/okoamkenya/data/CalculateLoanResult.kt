/*
 * Requests a loan calculation through the admin repository's API service and returns the outcome
 * as a Result rather than throwing. The extension uses the repository's apiService and
 * exceptionMapper: a successful response with a body becomes a LoanCalculation, and each failing
 * status code or thrown exception becomes its own kind of failure.
 */
package com.example.okoamkenya.data

import android.util.Log

import com.example.okoamkenya.domain.exceptions.LoanException
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.loans.LoanCalculation
import com.example.okoamkenya.model.loans.products.RepaymentFrequency

import java.io.IOException

internal suspend fun NetworkAdminLoanRepository.calculateLoanResult(
    productId: Int,
    amount: Double,
    duration: Int,
    repaymentPeriod: RepaymentFrequency?
): Result<LoanCalculation> {
    return try {
        Log.d("AdminLoanRepository", "Calculating loan: product=$productId, amount=$amount, duration=$duration")
        // A null repaymentPeriod is sent as null; otherwise the enum constant's name is sent as
        // the value.
        val response = apiService.calculateLoan(
            productId,
            amount,
            duration,
            repaymentPeriod?.name
        )
        // Both checks must pass, so a 2xx response with no body falls through to the status code
        // branches; a 204, for example, reaches the else branch and fails with the default
        // message.
        if (response.isSuccessful && response.body() != null) {
            Log.d("AdminLoanRepository", "Loan calculation successful")
            Result.success(response.body()!!.calculation.toLoanCalculation())
        } else {
            when (response.code()) {
                404 -> {
                    Log.e("AdminLoanRepository", "Product not found for calculation")
                    Result.failure(LoanException.ProductNotFound)
                }
                422 -> {
                    // The error body is read only in the 422 and fallback branches, and it is
                    // passed to the mapper so it can build a more specific validation failure.
                    val errorBody = response.errorBody()?.string()
                    Log.e("AdminLoanRepository", "Validation error: $errorBody")
                    Result.failure(exceptionMapper.mapLoanException(response.code(), errorBody))
                }
                in 500..Int.MAX_VALUE -> {
                    Log.e("AdminLoanRepository", "Server error during calculation")
                    Result.failure(NetworkException.ServerError)
                }
                else -> {
                    val errorBody = response.errorBody()?.string()
                    Log.e("AdminLoanRepository", "Calculation failed: $errorBody")
                    Result.failure(Exception(errorBody ?: "Failed to calculate loan"))
                }
            }
        }
    } catch (e: IOException) {
        Log.e("AdminLoanRepository", "Network error calculating loan", e)
        Result.failure(exceptionMapper.mapNetworkException(e))
    } catch (e: Exception) {
        Log.e("AdminLoanRepository", "Error calculating loan", e)
        Result.failure(Exception("Network error: ${e.message}"))
    }
}
