/*
 * Wraps the Material 3 Snackbar so each call gets the app theme's colours and the small shape by
 * default. Callers pass the SnackbarData supplied by a SnackbarHost and may override the shape or
 * any colour. Every argument is forwarded unchanged.
 */
package com.example.okoamkenya.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

@Composable
fun AppSnackbar(
    snackbarData: SnackbarData,
    modifier: Modifier = Modifier,
    actionOnNewLine: Boolean = false,
    shape: Shape = MaterialTheme.shapes.small,
    containerColor: Color = OkoaMkenyaTheme.colors.uiBackground,
    contentColor: Color = OkoaMkenyaTheme.colors.textSecondary,
    actionColor: Color = OkoaMkenyaTheme.colors.brand,
    actionContentColor: Color = OkoaMkenyaTheme.colors.brand,
    dismissActionContentColor: Color = OkoaMkenyaTheme.colors.textSecondary
) {
    // The action button and its text share the brand colour, while the dismiss icon matches the
    // message text.
    Snackbar(
        snackbarData = snackbarData,
        modifier = modifier,
        actionOnNewLine = actionOnNewLine,
        shape = shape,
        containerColor = containerColor,
        contentColor = contentColor,
        actionColor = actionColor,
        actionContentColor = actionContentColor,
        dismissActionContentColor = dismissActionContentColor,
    )
}
