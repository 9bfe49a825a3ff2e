/*
 * Draws the shared primary-coloured submit button for the verification screens; isLoading swaps
 * only the content, while enabled alone decides whether taps are accepted.
 */
package com.example.okoamkenya.ui.auth.verification

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Full-width 56dp button. While isLoading a spinner replaces the text.
 */
@Composable
fun AuthButton(
    text: String,
    onClick: () -> Unit,
    isLoading: Boolean,
    enabled: Boolean
) {
    // The caller must pass enabled as false during loading to block repeat taps; isLoading by
    // itself leaves the button clickable.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = OkoaMkenyaTheme.colors.primary)
    ) {
        if (isLoading) {
            // The 24dp spinner with a 2dp stroke fits inside the button without changing its
            // height.
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        } else {
            Text(text)
        }
    }
}
