/*
 * Stores the access token, refresh token and a JSON copy of the user in one encrypted preferences
 * file. It treats the access token as expired 14 minutes after it was saved. The file and its
 * AES-256-GCM master key are created lazily on first use, and if creation fails the file is
 * deleted and created again. Reads go through safeGet, which turns errors into null, and writes go
 * through safeEdit, which resets the file and retries once.
 */
package com.example.okoamkenya.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.example.okoamkenya.model.auth.User
import com.google.gson.Gson

/**
 * Securely manages authentication tokens and user data using EncryptedSharedPreferences.
 *
 * @param context Context
 */
class TokenManager(private val context: Context) {
    private val gson = Gson()

    /**
     * Built only when the preferences are first created, because createEncryptedPrefs reads it.
     */
    private val masterKey: MasterKey by lazy {
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
    }

    private val sharedPreferences: SharedPreferences by lazy {
        createOrRecreateEncryptedPrefs()
    }

    private fun createOrRecreateEncryptedPrefs(): SharedPreferences {
        return try {
            createEncryptedPrefs()
        } catch (e: Exception) {
            Log.e(TAG, "Error creating encrypted prefs", e)
            // Deleting the file loses every stored token and the user in exchange for a working
            // store; a failure on the second attempt propagates to whoever first touched the lazy
            // property.
            resetPrefs()
            createEncryptedPrefs()
        }
    }

    private fun createEncryptedPrefs(): SharedPreferences {
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun resetPrefs() {
        try {
            context.deleteSharedPreferences(PREFS_NAME)
            Log.i(TAG, "Reset encrypted preferences")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete prefs", e)
        }
    }

    companion object {
        private const val TAG = "TokenManager"
        private const val PREFS_NAME = "okoa_mkenya_secure_prefs"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER = "user"
        private const val KEY_TOKEN_EXPIRY = "token_expiry"
    }

    fun saveAccessToken(token: String) {
        safeEdit {
            putString(KEY_ACCESS_TOKEN, token)  // ✅ Save access token

            // Save expiry time (14 minutes)
            val expiryTime = System.currentTimeMillis() + 840000L // 14 minutes
            // Example: saved at time T, the expiry is T + 840000 ms, and isTokenExpired returns
            // true from that moment on, since it compares with >=.
            putLong(KEY_TOKEN_EXPIRY, expiryTime)
        }
    }

    fun getAccessToken(): String? {
        val token = safeGet { getString(KEY_ACCESS_TOKEN, null) }

        // Check if token is expired
        if (token != null && isTokenExpired()) {
            Log.w(TAG, "Access token expired")
            return null
        }

        return token  // ✅ Return saved token
    }

    /** The stored access token even past its expiry, which the refresh request sends. */
    fun getStoredAccessToken(): String? = safeGet { getString(KEY_ACCESS_TOKEN, null) }

    fun isTokenExpired(): Boolean {
        // A missing expiry reads as 0, which always counts as expired, and a read failure does the
        // same through the elvis default.
        val expiryTime = safeGet { getLong(KEY_TOKEN_EXPIRY, 0L) } ?: 0L
        return System.currentTimeMillis() >= expiryTime
    }

    fun saveRefreshToken(token: String) {
        safeEdit { putString(KEY_REFRESH_TOKEN, token) }
    }

    fun getRefreshToken(): String? =
        safeGet { getString(KEY_REFRESH_TOKEN, null) }

    fun saveUser(user: User) {
        val userJson = gson.toJson(user)
        safeEdit { putString(KEY_USER, userJson) }
    }

    fun getUser(): User? {
        // A missing user returns null before parsing; malformed JSON is logged and also yields
        // null.
        val json = safeGet { getString(KEY_USER, null) } ?: return null
        return try {
            gson.fromJson(json, User::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse user JSON", e)
            null
        }
    }

    fun clearAll() {
        // Removes the saved user too, unlike clearTokens, which keeps it.
        safeEdit { clear() }
    }

    fun clearTokens() {
        safeEdit {
            remove(KEY_ACCESS_TOKEN)
            remove(KEY_REFRESH_TOKEN)
            remove(KEY_TOKEN_EXPIRY)
        }
    }

    fun isAuthenticated(): Boolean {
        // Both must hold, so a user with only a refresh token, or with an expired access token, is
        // reported as unauthenticated.
        val hasToken = getAccessToken() != null  // ✅ Check access token
        val hasRefreshToken = getRefreshToken() != null
        return hasToken && hasRefreshToken
    }

    /**
     * Safely writes to SharedPreferences, auto-resetting if corrupted.
     */
    private fun safeEdit(block: SharedPreferences.Editor.() -> SharedPreferences.Editor) {
        try {
            val prefs = sharedPreferences.edit()
            // The block returns the editor, so apply() commits all its puts and removes as one
            // batch.
            prefs.block().apply()
        } catch (e: Exception) {
            Log.e(TAG, "Error writing to encrypted prefs", e)
            try {
                // The retry writes through a newly created preferences instance; if it also fails,
                // the error is only logged and the write is dropped.
                resetPrefs()
                val prefs = createOrRecreateEncryptedPrefs().edit()
                prefs.block().apply()
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to write even after reset", e2)
            }
        }
    }

    /**
     * Safely reads from SharedPreferences, returning null on failure.
     */
    private fun <T> safeGet(block: SharedPreferences.() -> T): T? {
        return try {
            // Any exception, including one from lazily creating the file, yields null, so callers
            // cannot tell an error from a missing key.
            sharedPreferences.block()
        } catch (e: Exception) {
            Log.e(TAG, "Error reading from encrypted prefs", e)
            null
        }
    }
}
