/*
 * Pins how ExceptionMapper turns status codes, response bodies and thrown exceptions into the
 * app's typed errors. For auth the status picks the family and the body picks the case, with a
 * fallback per code when there is no body. Loan validation prefers the field error map, then the
 * JSON message under general, then the raw body. Network errors keep timeouts apart from other I/O
 * failures, and admin refusals name the missing requirement.
 */
package com.example.okoamkenya.domain.exceptions

import java.io.IOException
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExceptionMapperTest {
    private val mapper = ExceptionMapper()

    @Test
    fun authErrorsFollowCodeThenBody() {
        // For 401 the body decides between invalid credentials and an unverified email. With no
        // body the session counts as expired.
        assertEquals(AuthException.InvalidCredentials, mapper.mapAuthException(401, """{"message":"Invalid credentials"}"""))
        assertEquals(AuthException.EmailNotVerified, mapper.mapAuthException(401, "Email not verified"))
        assertEquals(AuthException.SessionExpired, mapper.mapAuthException(401, null))
        assertEquals(AuthException.AccountLocked, mapper.mapAuthException(403, null))
        assertEquals(AuthException.EmailAlreadyExists, mapper.mapAuthException(409, "Email already exists"))
        assertEquals(AuthException.PhoneAlreadyExists, mapper.mapAuthException(409, "Phone number already exists"))
        // An unhandled status maps to Unauthenticated whatever the body says.
        assertEquals(AuthException.Unauthenticated, mapper.mapAuthException(500, "boom"))
    }

    @Test
    fun loanValidationReadsFieldErrorsThenMessageThenRawBody() {
        assertEquals(
            LoanException.ValidationError(mapOf("amount" to "Too high")),
            mapper.mapLoanException(422, """{"message":"x","errors":{"amount":"Too high"}}""")
        )
        assertEquals(LoanException.ValidationError(mapOf("general" to "Bad input")), mapper.mapLoanException(422, """{"message":"Bad input"}"""))
        assertEquals(LoanException.ValidationError(mapOf("general" to "plain text")), mapper.mapLoanException(422, "plain text"))
        assertEquals(LoanException.ProductNotFound, mapper.mapLoanException(404, "Loan product not found"))
        assertEquals(LoanException.ApplicationNotFound, mapper.mapLoanException(404, "Application not found"))
    }

    @Test
    fun timeoutIsNotReportedAsNoInternet() {
        // SocketTimeoutException is an IOException, so the timeout case must be checked before the
        // general I/O one.
        assertEquals(NetworkException.Timeout, mapper.mapNetworkException(SocketTimeoutException()))
        assertEquals(NetworkException.NoInternet, mapper.mapNetworkException(IOException()))
        // Anything other than an I/O failure is reported as a server error.
        assertEquals(NetworkException.ServerError, mapper.mapNetworkException(IllegalStateException()))
    }

    @Test
    fun adminApprovalRefusalNamesWhatIsMissing() {
        assertEquals(AdminException.DocumentVerificationRequired, mapper.mapAdminException(400, "Required documents missing"))
        assertEquals(AdminException.GuarantorConsentRequired, mapper.mapAdminException(400, "Guarantor has not consented"))
        assertEquals(AdminException.CannotApproveApplication, mapper.mapAdminException(400, "Wrong status"))
        assertEquals(AdminException.AccessDenied, mapper.mapAdminException(403, null))
    }
}
