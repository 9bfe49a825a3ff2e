/*
 * Fetches a single loan product by id through the repository's API service and returns it as a
 * Result, so HTTP and I/O failures are not thrown to the caller. A 2xx response with a body yields
 * the product, 404 and 5xx codes map to domain failures, and an IOException goes through
 * exceptionMapper.
 */
package com.example.okoamkenya.data

import android.util.Log

import com.example.okoamkenya.domain.exceptions.LoanException
import com.example.okoamkenya.domain.exceptions.NetworkException
import com.example.okoamkenya.model.loans.products.LoanProduct

import java.io.IOException

internal suspend fun NetworkAdminLoanRepository.getLoanProductResult(
    id: Int
): Result<LoanProduct> {
    return try {
        Log.d("AdminLoanRepository", "Fetching loan product: $id")
        val response = apiService.getLoanProduct(id)
        // A 2xx response with no body is treated as a failure and reaches the code branches below.
        if (response.isSuccessful && response.body() != null) {
            Log.d("AdminLoanRepository", "Successfully fetched product $id")
            Result.success(response.body()!!.loanProduct)
        } else {
            when (response.code()) {
                404 -> {
                    Log.e("AdminLoanRepository", "Product not found: $id")
                    Result.failure(LoanException.ProductNotFound)
                }
                in 500..Int.MAX_VALUE -> {
                    Log.e("AdminLoanRepository", "Server error: ${response.code()}")
                    Result.failure(NetworkException.ServerError)
                }
                else -> {
                    // Any other code, such as 401 or 422, gives a generic failure, and unlike the
                    // calculation path the error body is never read.
                    Log.e("AdminLoanRepository", "Failed to fetch product: ${response.code()}")
                    Result.failure(Exception("Failed to fetch loan product"))
                }
            }
        }
    } catch (e: IOException) {
        Log.e("AdminLoanRepository", "Network error fetching product $id", e)
        Result.failure(exceptionMapper.mapNetworkException(e))
    } catch (e: Exception) {
        Log.e("AdminLoanRepository", "Error fetching product $id", e)
        Result.failure(Exception("Network error: ${e.message}"))
    }
}
