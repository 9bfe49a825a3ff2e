/*
 * Declares the authentication and account contract the app relies on, without saying how calls
 * reach the server. Each network-bound operation is a suspend function returning Result, so
 * callers read success or failure from the returned value. isAuthenticated and getCurrentUser
 * answer synchronously from whatever state the implementation keeps.
 */
package com.example.okoamkenya.data

import com.example.okoamkenya.model.auth.AuthResponse
import com.example.okoamkenya.model.auth.CompleteProfileResponse
import com.example.okoamkenya.model.auth.RequestPasswordResetResponse
import com.example.okoamkenya.model.auth.ResetPasswordResponse
import com.example.okoamkenya.model.auth.TokenResponse
import com.example.okoamkenya.model.auth.User
import com.example.okoamkenya.model.auth.VerifyResetOtpResponse

interface AuthRepository {
    /**
     * A single identifier string may hold either an email or a phone number; the caller does not
     * say which.
     */
    suspend fun login(emailOrPhone: String, password: String): Result<AuthResponse>
    /**
     * Kotlin overrides inherit defaults declared on interface parameters and cannot redeclare
     * them, so referralCode stays optional for every implementation.
     */
    suspend fun googleAuth(idToken: String, referralCode: String? = null): Result<AuthResponse>
    suspend fun register(
        firstName: String,
        lastName: String,
        email: String,
        phoneNumber: String,
        password: String,
        referralCode: String? = null
    ): Result<AuthResponse>

    /**
     * Only phoneNumber is required here, and the result type is CompleteProfileResponse rather
     * than AuthResponse.
     */
    suspend fun completeProfile(
        phoneNumber: String,
        nationalId: String? = null
    ): Result<CompleteProfileResponse>

    /**
     * Success carries no value, only that the call completed.
     */
    suspend fun logout(): Result<Unit>

    suspend fun requestPasswordReset(email: String): Result<RequestPasswordResetResponse>

    suspend fun verifyResetCode(email: String, code: String): Result<VerifyResetOtpResponse>

    suspend fun resetPassword(
        email: String,
        code: String,
        newPassword: String
    ): Result<ResetPasswordResponse>

    suspend fun refreshToken(): Result<TokenResponse>

    suspend fun getProfile(): Result<User>

    /**
     * All eighteen fields are optional and default to null, so callers can name only the fields
     * they supply.
     */
    suspend fun updateProfile(
        firstName: String? = null,
        lastName: String? = null,
        nationalId: String? = null,
        dateOfBirth: String? = null,
        gender: String? = null,
        address: String? = null,
        city: String? = null,
        county: String? = null,
        monthlyIncome: Double? = null,
        employmentStatus: String? = null,
        employer: String? = null,
        occupation: String? = null,
        nextOfKinName: String? = null,
        nextOfKinPhone: String? = null,
        nextOfKinRelationship: String? = null,
        bankName: String? = null,
        accountNumber: String? = null,
        accountName: String? = null
    ): Result<User>

    /**
     * A successful empty list differs from a failed Result.
     */
    suspend fun searchUsers(query: String): Result<List<User>>

    suspend fun changePassword(currentPassword: String, newPassword: String): Result<Unit>

    /**
     * These two cannot suspend, so they are callable from code outside a coroutine.
     */
    fun isAuthenticated(): Boolean
    fun getCurrentUser(): User?
}
