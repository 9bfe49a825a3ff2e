/*
 * The caller owns both flags and must set isLoading back to false for the text and taps to return.
 */
package com.example.okoamkenya.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Full-width button that shows a spinner instead of its text while isLoading, and ignores taps
 * then.
 */
@Composable
fun LoadingButton(
    text: String,
    isLoading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled && !isLoading) {
        if (isLoading) {
            // LocalContentColor is the button's current content colour; since the button is
            // disabled while loading, the 18dp spinner takes the disabled colour the text would
            // have.
            CircularProgressIndicator(Modifier.size(18.dp), LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            Text(text)
        }
    }
}
