/*
 * Unlike LoadingButton, the caller supplies the modifier and there is no enabled flag, so the
 * button is disabled only while loading, and its text stays visible beside the spinner.
 */
package com.example.okoamkenya.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Filled button with a leading icon. While isLoading the icon becomes a spinner and the button
 * ignores taps.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean,
    leadingIcon: ImageVector
) {
    Button(onClick = onClick, modifier = modifier, enabled = !isLoading) {
        if (isLoading) {
            // Spinner and icon share the 18dp size, so the text does not shift when isLoading
            // toggles.
            CircularProgressIndicator(Modifier.size(18.dp), LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(18.dp))
        }
        // The 8dp gap is there in both states, between the leading slot and the text.
        Spacer(Modifier.width(8.dp))
        Text(text)
    }
}
