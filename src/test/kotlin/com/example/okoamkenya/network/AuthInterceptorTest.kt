/*
 * Sends real requests through an OkHttpClient carrying AuthInterceptor to the backend's profile
 * endpoint. It checks that the stored access token is attached and that a 401 fires the refusal
 * callback exactly once, counted in unauthorized.
 */
package com.example.okoamkenya.network

import androidx.test.core.app.ApplicationProvider
import com.example.okoamkenya.TestBackend
import com.example.okoamkenya.data.TokenManager
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthInterceptorTest {
    private val tokenManager = TokenManager(ApplicationProvider.getApplicationContext())
    private var unauthorized = 0
    private val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor(tokenManager) { unauthorized++ }).build()

    private fun profileStatus() = client.newCall(
        Request.Builder().url(System.getProperty("okoa.baseUrl") + "auth/profile").build()
    ).execute().use { it.code }

    @Test
    fun addsStoredTokenAndReportsRefusal() = runBlocking {
        // The app's repository logs in to get a real token, which is then saved to this test's own
        // TokenManager.
        val session = ApplicationProvider.getApplicationContext<com.example.okoamkenya.OkoaMkenyaApplication>()
            .container.authRepository.login("borrower@example.com", "Borrower123!").getOrThrow()
        tokenManager.saveAccessToken(session.accessToken)
        assertEquals(200, profileStatus())
        assertEquals(0, unauthorized)

        // An invalid token gets 401 and the counter becomes 1, while the response code still
        // reaches the caller.
        tokenManager.saveAccessToken("not-a-token")
        assertEquals(401, profileStatus())
        assertEquals(1, unauthorized)
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = TestBackend.start()
    }
}
