/*
 * Calls the AuthRepository from the application's container against the backend replacement. It
 * covers registration opening a session, logout, login by phone, reading the profile, and the
 * errors for a wrong password and an email already in use.
 */
package com.example.okoamkenya.data

import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.OkoaMkenyaApplication
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.domain.exceptions.AuthException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own repositories, as DefaultAppContainer builds them, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class BackendRepositoriesTest {
    /**
     * Taken from the container, so the app's own wiring is what runs.
     */
    private val auth = ApplicationProvider.getApplicationContext<OkoaMkenyaApplication>().container.authRepository

    @Test
    fun registerLogInAndReadProfile() = runBlocking {
        val registered = auth.register("Jane", "Wanjiku", "jane@example.com", "0712345678", "Secret123!").getOrThrow()
        assertEquals("jane@example.com", registered.user.email)
        assertTrue(auth.isAuthenticated())

        auth.logout()
        // Login by phone number reaches the account registered by email.
        auth.login("0712345678", "Secret123!").getOrThrow()
        assertEquals("Wanjiku", auth.getProfile().getOrThrow().lastName)
    }

    @Test
    fun wrongPasswordIsRefusedAsInvalidCredentials() = runBlocking {
        // The seeded borrower account must already exist. A repeated email is refused even with a
        // new phone.
        assertEquals(AuthException.InvalidCredentials, auth.login("borrower@example.com", "wrong").exceptionOrNull())
        assertEquals(AuthException.EmailAlreadyExists,
            auth.register("B", "C", "borrower@example.com", "0799999999", "Secret123!").exceptionOrNull())
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
