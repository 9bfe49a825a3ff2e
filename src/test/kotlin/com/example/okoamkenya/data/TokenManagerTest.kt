/*
 * Checks TokenManager's session rule: an access token alone is not authenticated, both tokens are,
 * and clearAll removes both, so getRefreshToken returns null.
 */
package com.example.okoamkenya.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenManagerTest {
    /**
     * Built directly on the application context rather than taken from the container.
     */
    private val tokenManager = TokenManager(ApplicationProvider.getApplicationContext())

    @Test
    fun sessionNeedsBothTokensAndClearAllEndsIt() {
        tokenManager.saveAccessToken("access")
        assertFalse(tokenManager.isAuthenticated())
        tokenManager.saveRefreshToken("refresh")
        assertTrue(tokenManager.isAuthenticated())
        assertEquals("access", tokenManager.getAccessToken())

        tokenManager.clearAll()
        assertFalse(tokenManager.isAuthenticated())
        assertNull(tokenManager.getRefreshToken())
    }
}
