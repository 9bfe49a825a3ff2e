/*
 * Pairs each password strength level with a display label and colour.
 */
package com.example.okoamkenya.ui.auth.forgotpassword

import androidx.compose.ui.graphics.Color

enum class PasswordStrength(val label: String, val color: Color) {
    WEAK("Weak", Color.Red),
    MEDIUM("Medium", Color(0xFFFFA500)),
    STRONG("Strong", Color.Green)
}
