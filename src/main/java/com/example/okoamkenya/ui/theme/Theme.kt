/*
 * Builds the app theme from two fixed palettes of OkoaMkenyaAppColors and picks one by the dark
 * flag. The chosen palette is exposed in two ways: through LocalOkoaMkenyaAppColors for the app's
 * own components, and as a Material 3 ColorScheme so MaterialTheme widgets get matching colors.
 * OkoaMkenyaTheme picks the palette and sets the system bar appearance. It then wraps content
 * first in the palette provider and then in MaterialTheme, so content can read either source.
 */
package com.example.okoamkenya.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The arguments are positional and bind by order, so this list must follow the constructor's
 * parameter order. Swapping two lines swaps their roles with no compile error.
 */
private val LightColorPalette = OkoaMkenyaAppColors(
	Green900,
	Green800,
	White,
	Green600,
	Green800,
	White,
	Green600,
	White,
	Gray50,
	White,
	Gray900,
	Gray900,
	Green600,
	White,
	Orange600,
	White,
	Red600,
	White,
	Blue600,
	White,
	Gray900,
	Gray600,
	Gray400,
	Gray300,
	Gray200,
	Blue700,
	Green600,
	Gray300,
	White,
	White,
	White,
	Gray300,
	Blue700,
	Green50,
	Orange50,
	Red50,
	Blue50,
	Neutral1,
	Neutral4,
	Neutral0,
	Neutral0,
	Shadow5,
	isDark = false
)

	/**
	 * This list uses the same positional order as the light palette. The tinted backgrounds use
	 * the 900 shades at 30% alpha instead of the light palette's 50 shades.
	 */
	private val DarkColorPalette = OkoaMkenyaAppColors(
	Blue400,
	Blue600,
	Gray900,
	Green400,
	Green600,
	Gray900,
	Blue400,
	Gray900,
	Gray900,
	Gray800,
	White,
	White,
	Green400,
	Gray900,
	Orange400,
	Gray900,
	Red400,
	Gray900,
	Blue400,
	Gray900,
	White,
	Gray400,
	Gray600,
	Gray700,
	Gray800,
	Blue400,
	Green400,
	Gray700,
	Gray800,
	Gray700,
	Gray800,
	Gray700,
	Blue400,
	Green900.copy(alpha = 0.3f),
	Orange900.copy(alpha = 0.3f),
	Red900.copy(alpha = 0.3f),
	Blue900.copy(alpha = 0.3f),
	Neutral6,
	Neutral3,
	Neutral7,
	Neutral8,
	Shadow1,
	isDark = true
)

	/**
	 * The default lambda throws, so any read outside ProvideOkoaMkenyaAppColors fails at runtime
	 * with this message.
	 */
	internal val LocalOkoaMkenyaAppColors = staticCompositionLocalOf<OkoaMkenyaAppColors> {
		error("No OkoaMkenyaAppColors provided")
	}

	@Composable
	fun ProvideOkoaMkenyaAppColors(
		colors: OkoaMkenyaAppColors,
		content: @Composable () -> Unit,
	) {
		// remember runs the copy only on first composition. Later recompositions reuse the same
		// object, and the next line passes it the latest colors, so the given palette itself is
		// left untouched.
		val colorPalette = remember {
			// Explicitly creating a new object here so we don't mutate the initial [colors]
			// provided, and overwrite the values set in it.
			colors.copy()
		}
		colorPalette.update(colors)
		CompositionLocalProvider(LocalOkoaMkenyaAppColors provides colorPalette, content = content)
	}

	@Composable
	fun OkoaMkenyaTheme(
		darkTheme: Boolean = isSystemInDarkTheme(),
		content: @Composable () -> Unit,
		) {
			val colors = if (darkTheme) DarkColorPalette else LightColorPalette
			val view = LocalView.current
			// SideEffect runs after each successful composition, so the bar settings follow a
			// change of darkTheme. The cast expects the view's context to be an Activity.
			SideEffect {
				val window = (view.context as Activity).window
				// Passing false lets the app draw behind the status and navigation bars.
				WindowCompat.setDecorFitsSystemWindows(window, false)
				val controller = WindowInsetsControllerCompat(window, view)
				// A light bar appearance means dark icons, so it is enabled only for the light
				// theme.
				controller.isAppearanceLightStatusBars = !darkTheme
				controller.isAppearanceLightNavigationBars = !darkTheme
			}
			ProvideOkoaMkenyaAppColors(colors) {
				MaterialTheme(
					colorScheme = colors.toMaterialColorScheme(),
					typography = Typography,
					shapes = Shapes,
					content = content
				)
			}
		}

/**
 * The light and dark branches differ in three ways. Containers use 30% alpha in dark and 12% in
 * light. The on-container color is the on-color in dark but the base color in light.
 * inversePrimary comes from the opposite palette. For example, a light secondary gives
 * secondaryContainer at 0.12 alpha with onSecondaryContainer equal to secondary.
 */
private fun OkoaMkenyaAppColors.toMaterialColorScheme(): ColorScheme = if (isDark) {
	darkColorScheme(
		primary = primary,
		onPrimary = onPrimary,
		primaryContainer = primary.copy(alpha = 0.3f),
		onPrimaryContainer = onPrimary,
		inversePrimary = LightColorPalette.primary,
		secondary = secondary,
		onSecondary = onSecondary,
		secondaryContainer = secondary.copy(alpha = 0.3f),
		onSecondaryContainer = onSecondary,
		tertiary = tertiary,
		onTertiary = onTertiary,
		tertiaryContainer = tertiary.copy(alpha = 0.3f),
		onTertiaryContainer = onTertiary,
		background = background,
		onBackground = onBackground,
		surface = surface,
		onSurface = onSurface,
		surfaceVariant = cardElevated,
		onSurfaceVariant = textSecondary,
		surfaceTint = primary,
		inverseSurface = onSurface,
		inverseOnSurface = surface,
		error = error,
		onError = onError,
		errorContainer = errorLight,
		onErrorContainer = error,
		outline = border,
		outlineVariant = divider,
		scrim = Color.Black.copy(alpha = 0.32f)
	)
} else {
	lightColorScheme(
		primary = primary,
		onPrimary = onPrimary,
		primaryContainer = primary.copy(alpha = 0.12f),
		onPrimaryContainer = primary,
		inversePrimary = DarkColorPalette.primary,
		secondary = secondary,
		onSecondary = onSecondary,
		secondaryContainer = secondary.copy(alpha = 0.12f),
		onSecondaryContainer = secondary,
		tertiary = tertiary,
		onTertiary = onTertiary,
		tertiaryContainer = tertiary.copy(alpha = 0.12f),
		onTertiaryContainer = tertiary,
		background = background,
		onBackground = onBackground,
		surface = surface,
		onSurface = onSurface,
		surfaceVariant = cardElevated,
		onSurfaceVariant = textSecondary,
		surfaceTint = primary,
		inverseSurface = onSurface,
		inverseOnSurface = surface,
		error = error,
		onError = onError,
		errorContainer = errorLight,
		onErrorContainer = error,
		outline = border,
		outlineVariant = divider,
		scrim = Color.Black.copy(alpha = 0.32f)
	)
}
