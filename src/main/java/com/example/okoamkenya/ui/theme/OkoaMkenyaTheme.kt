package com.example.okoamkenya.ui.theme

import androidx.compose.runtime.Composable

/**
 * Custom theme wrapper for the OkoaMkenya app
 * Provides access to the app's custom colors
 */
object OkoaMkenyaTheme {
    /**
     * Get custom colors from the composition local
     */
    val colors: OkoaMkenyaAppColors
        /**
         * Composable getter: readable only during composition, returning the nearest provided
         * colors.
         */
        @Composable
        get() = LocalOkoaMkenyaAppColors.current
}
