/*
 * Declares top-level Compose colors as 32-bit ARGB literals whose top byte is alpha, so 0xFF means
 * fully opaque. In each numbered palette, Shadow included, a higher number gives a darker shade.
 * The Neutral values mix opaque colors with translucent black and white.
 */
package com.example.okoamkenya.ui.theme

import androidx.compose.ui.graphics.Color

// Blue palette
val Blue900 = Color(0xFF0D47A1)
val Blue800 = Color(0xFF1565C0)
val Blue700 = Color(0xFF1976D2)
val Blue600 = Color(0xFF1E88E5)
val Blue500 = Color(0xFF2196F3)
val Blue400 = Color(0xFF42A5F5)
val Blue300 = Color(0xFF64B5F6)
val Blue200 = Color(0xFF90CAF9)
val Blue100 = Color(0xFFBBDEFB)
val Blue50 = Color(0xFFE3F2FD)

// Green palette
val Green900 = Color(0xFF1B5E20)
val Green800 = Color(0xFF2E7D32)
val Green700 = Color(0xFF388E3C)
val Green600 = Color(0xFF43A047)
val Green500 = Color(0xFF4CAF50)
val Green400 = Color(0xFF66BB6A)
val Green300 = Color(0xFF81C784)
val Green200 = Color(0xFFA5D6A7)
val Green100 = Color(0xFFC8E6C9)
val Green50 = Color(0xFFE8F5E9)

// Orange/Amber palette
val Orange900 = Color(0xFFE65100)
val Orange800 = Color(0xFFEF6C00)
val Orange700 = Color(0xFFF57C00)
val Orange600 = Color(0xFFFB8C00)
val Orange500 = Color(0xFFFF9800)
val Orange400 = Color(0xFFFFA726)
val Orange300 = Color(0xFFFFB74D)
val Orange200 = Color(0xFFFFCC80)
val Orange100 = Color(0xFFFFE0B2)
val Orange50 = Color(0xFFFFF3E0)

// Red palette
val Red900 = Color(0xFFB71C1C)
val Red800 = Color(0xFFC62828)
val Red700 = Color(0xFFD32F2F)
val Red600 = Color(0xFFE53935)
val Red500 = Color(0xFFF44336)
val Red400 = Color(0xFFEF5350)
val Red300 = Color(0xFFE57373)
val Red200 = Color(0xFFEF9A9A)
val Red100 = Color(0xFFFFCDD2)
val Red50 = Color(0xFFFFEBEE)

// Gray palette
val Gray900 = Color(0xFF212121)
val Gray800 = Color(0xFF424242)
val Gray700 = Color(0xFF616161)
val Gray600 = Color(0xFF757575)
val Gray500 = Color(0xFF9E9E9E)
val Gray400 = Color(0xFFBDBDBD)
val Gray300 = Color(0xFFE0E0E0)
val Gray200 = Color(0xFFEEEEEE)
val Gray100 = Color(0xFFF5F5F5)
val Gray50 = Color(0xFFFAFAFA)

// Base Colors
val White = Color(0xFFFFFFFF)
val Black = Color(0xFF000000)

// Neutral and shadow colors
val Neutral0 = Color(0xFFFFFFFF)
val Neutral7 = Color(0xDE000000)  // 87% black
/**
 * Opaque near-black, unlike the translucent Neutral7 and Neutral6, so it hides whatever lies
 * beneath it.
 */
val Neutral8 = Color(0xFF121212)
val Neutral6 = Color(0x99000000)  // 60% black
/**
 * Alpha 0xBD is 189 of 255, about 74% white.
 */
val Neutral1 = Color(0xBDFFFFFF)
val Neutral4 = Color(0x1F000000)  // 12% black
/**
 * Alpha 0x1F is 31 of 255, about 12% white, the light counterpart of Neutral4.
 */
val Neutral3 = Color(0x1FFFFFFF)
/**
 * Unlike the translucent neutrals, every Shadow shade is fully opaque, so its tint comes from the
 * color itself rather than from alpha.
 */
val Shadow5 = Color(0xFF4B30ED)
val Shadow4 = Color(0xFF7057F5)
val Shadow3 = Color(0xFF9B86FA)
val Shadow2 = Color(0xFFC8BBFD)
val Shadow1 = Color(0xFFDED6FE)
