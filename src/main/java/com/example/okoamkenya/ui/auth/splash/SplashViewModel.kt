package com.example.okoamkenya.ui.auth.splash

import androidx.lifecycle.ViewModel
import com.example.okoamkenya.data.AuthRepository

/**
 * Reads the stored session once, when the splash opens.
 */
class SplashViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * True when an unexpired access token and its user are stored. isAuthenticated first renews an
     * expired access token; a session it cannot renew opens at login.
     */
    val isSignedIn: Boolean = authRepository.isAuthenticated() && authRepository.getCurrentUser() != null
}
