/*
 * Draws a Material 3 alert for one ErrorType, choosing the icon and its theme colour by type. It
 * holds no visibility state of its own: the caller composes it while an error is to be shown and
 * removes it from onDismiss.
 */
package com.example.okoamkenya.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Alert dialog with an icon for the error type. Its one button, like a tap outside, calls
 * onDismiss.
 */
@Composable
fun ErrorDialog(
    title: String,
    message: String,
    errorType: ErrorType,
    onDismiss: () -> Unit,
    confirmButtonText: String = "OK"
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            when (errorType) {
                // The icons have no content description, so accessibility services announce only
                // the title and message; each type takes the matching colour from OkoaMkenyaTheme.
                ErrorType.ERROR -> Icon(Icons.Filled.Error, null, tint = OkoaMkenyaTheme.colors.error)
                ErrorType.WARNING -> Icon(Icons.Filled.Warning, null, tint = OkoaMkenyaTheme.colors.warning)
                ErrorType.INFO -> Icon(Icons.Filled.Info, null, tint = OkoaMkenyaTheme.colors.info)
            }
        },
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(confirmButtonText) } }
    )
}
