/*
 * Holds an app color palette as observable Compose state, so a theme can swap colors in place
 * instead of replacing the object. Every color and the isDark flag is a snapshot-state property
 * with a private setter, so after construction the values change only through update, which copies
 * each field from another palette. Composables that read a property during composition are
 * recomposed when update changes it. Under mutableStateOf's default structural equality, assigning
 * an equal value records no change, so readers of unchanged fields are not invalidated. copy makes
 * a detached palette holding the current values in its own state.
 */
package com.example.okoamkenya.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * copy passes these parameters by position, so their order must match its argument list, including
 * iconInteractiveInactive and uiBorder coming before iconInteractive and uiBackground. The
 * property declarations below use a different order, which does not matter for update because
 * update assigns by name.
 */
class OkoaMkenyaAppColors(
    primary: Color,
    primaryVariant: Color,
    onPrimary: Color,
    secondary: Color,
    secondaryVariant: Color,
    onSecondary: Color,
    tertiary: Color,
    onTertiary: Color,
    background: Color,
    surface: Color,
    onBackground: Color,
    onSurface: Color,
    success: Color,
    onSuccess: Color,
    warning: Color,
    onWarning: Color,
    error: Color,
    onError: Color,
    info: Color,
    onInfo: Color,
    textPrimary: Color,
    textSecondary: Color,
    textDisabled: Color,
    border: Color,
    divider: Color,
    buttonPrimary: Color,
    buttonSecondary: Color,
    buttonDisabled: Color,
    cardBackground: Color,
    cardElevated: Color,
    inputBackground: Color,
    inputBorder: Color,
    inputFocused: Color,
    successLight: Color,
    warningLight: Color,
    errorLight: Color,
    infoLight: Color,
    iconInteractiveInactive: Color,
    uiBorder: Color,
    iconInteractive: Color,
    uiBackground: Color,
    brand: Color,
    isDark: Boolean
) {
    /**
     * Each property delegates to its own MutableState seeded from the constructor argument of the
     * same name. The private setter leaves update as the only way to change it from outside the
     * class.
     */
    var primary by mutableStateOf(primary)
        private set
    var primaryVariant by mutableStateOf(primaryVariant)
        private set
    var onPrimary by mutableStateOf(onPrimary)
        private set
    var secondary by mutableStateOf(secondary)
        private set
    var secondaryVariant by mutableStateOf(secondaryVariant)
        private set
    var onSecondary by mutableStateOf(onSecondary)
        private set
    var tertiary by mutableStateOf(tertiary)
        private set
    var onTertiary by mutableStateOf(onTertiary)
        private set
    var background by mutableStateOf(background)
        private set
    var surface by mutableStateOf(surface)
        private set
    var onBackground by mutableStateOf(onBackground)
        private set
    var onSurface by mutableStateOf(onSurface)
        private set
    var success by mutableStateOf(success)
        private set
    var onSuccess by mutableStateOf(onSuccess)
        private set
    var warning by mutableStateOf(warning)
        private set
    var onWarning by mutableStateOf(onWarning)
        private set
    var error by mutableStateOf(error)
        private set
    var onError by mutableStateOf(onError)
        private set
    var info by mutableStateOf(info)
        private set
    var onInfo by mutableStateOf(onInfo)
        private set
    var textPrimary by mutableStateOf(textPrimary)
        private set
    var textSecondary by mutableStateOf(textSecondary)
        private set
    var textDisabled by mutableStateOf(textDisabled)
        private set
    var border by mutableStateOf(border)
        private set
    var divider by mutableStateOf(divider)
        private set
    var buttonPrimary by mutableStateOf(buttonPrimary)
        private set
    var buttonSecondary by mutableStateOf(buttonSecondary)
        private set
    var buttonDisabled by mutableStateOf(buttonDisabled)
        private set
    var cardBackground by mutableStateOf(cardBackground)
        private set
    var cardElevated by mutableStateOf(cardElevated)
        private set
    var inputBackground by mutableStateOf(inputBackground)
        private set
    var inputBorder by mutableStateOf(inputBorder)
        private set
    var inputFocused by mutableStateOf(inputFocused)
        private set
    var successLight by mutableStateOf(successLight)
        private set
    var warningLight by mutableStateOf(warningLight)
        private set
    var errorLight by mutableStateOf(errorLight)
        private set
    var infoLight by mutableStateOf(infoLight)
        private set
    var iconInteractive by mutableStateOf(iconInteractive)
        private set
    var uiBackground by mutableStateOf(uiBackground)
        private set
    // inactive icon color
    var iconInteractiveInactive by mutableStateOf(iconInteractiveInactive)
        private set
    // border color
    var uiBorder by mutableStateOf(uiBorder)
        private set
    var brand by mutableStateOf(brand)
        private set
    /**
     * isDark is held in state like the colors, so code that branches on it recomposes when update
     * switches between a light and a dark palette.
     */
    var isDark by mutableStateOf(isDark)
        private set

    /** Plain white, the same in every palette (icons on primary buttons). */
    val white: Color get() = Color.White

    /**
     * Copies every state-backed field from other by name. white is a fixed getter, so it is
     * neither copied nor needed here. Calling update with this same instance rewrites each field
     * with its own value, which records no change. Any new state field must also be assigned here,
     * or it keeps its old value after a palette switch.
     */
    fun update(other: OkoaMkenyaAppColors) {
        primary = other.primary
        primaryVariant = other.primaryVariant
        onPrimary = other.onPrimary
        secondary = other.secondary
        secondaryVariant = other.secondaryVariant
        onSecondary = other.onSecondary
        tertiary = other.tertiary
        onTertiary = other.onTertiary
        background = other.background
        surface = other.surface
        onBackground = other.onBackground
        onSurface = other.onSurface
        success = other.success
        onSuccess = other.onSuccess
        warning = other.warning
        onWarning = other.onWarning
        error = other.error
        onError = other.onError
        info = other.info
        onInfo = other.onInfo
        textPrimary = other.textPrimary
        textSecondary = other.textSecondary
        textDisabled = other.textDisabled
        border = other.border
        divider = other.divider
        buttonPrimary = other.buttonPrimary
        buttonSecondary = other.buttonSecondary
        buttonDisabled = other.buttonDisabled
        cardBackground = other.cardBackground
        cardElevated = other.cardElevated
        inputBackground = other.inputBackground
        inputBorder = other.inputBorder
        inputFocused = other.inputFocused
        successLight = other.successLight
        warningLight = other.warningLight
        errorLight = other.errorLight
        infoLight = other.infoLight
        iconInteractive = other.iconInteractive
        uiBackground = other.uiBackground
        iconInteractiveInactive = other.iconInteractiveInactive
        uiBorder = other.uiBorder
        brand = other.brand
        isDark = other.isDark
    }

    /**
     * Builds a new instance from the values current at the call, each wrapped in a fresh
     * MutableState. For example, if a copy is taken and update(darkPalette) is then called on the
     * original, the copy still holds the old primary and isDark values.
     */
    fun copy(): OkoaMkenyaAppColors = OkoaMkenyaAppColors(
        primary, primaryVariant, onPrimary,
        secondary, secondaryVariant, onSecondary,
        tertiary, onTertiary,
        background, surface, onBackground, onSurface,
        success, onSuccess, warning, onWarning, error, onError, info, onInfo,
        textPrimary, textSecondary, textDisabled,
        border, divider, buttonPrimary, buttonSecondary, buttonDisabled,
        cardBackground, cardElevated,
        inputBackground, inputBorder, inputFocused,
        successLight, warningLight, errorLight, infoLight,
        iconInteractiveInactive, uiBorder, iconInteractive, uiBackground, brand, isDark
    )
}
