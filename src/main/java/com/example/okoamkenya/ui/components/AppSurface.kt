/*
 * Passes its arguments straight to a Material 3 Surface under the app's own parameter names.
 */
package com.example.okoamkenya.ui.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/**
 * Material 3 Surface; elevation is the shadow elevation, with no tonal overlay.
 */
@Composable
fun AppSurface(
    shape: Shape,
    color: Color,
    contentColor: Color,
    elevation: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The modifier is the only way to size the surface, and contentColor becomes the default
    // colour for text and icons drawn in content.
    Surface(
        modifier = modifier,
        shape = shape,
        color = color,
        contentColor = contentColor,
        shadowElevation = elevation,
        content = content
    )
}
