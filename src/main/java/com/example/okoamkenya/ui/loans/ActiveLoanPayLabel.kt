/*
 * Draws the contents of a pay button: a payment icon followed by text. The wording depends only on
 * isOverdue.
 */
package com.example.okoamkenya.ui.loans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Label of the active loan card's pay button; an overdue loan asks to pay now. */
@Composable
fun ActiveLoanPayLabel(isOverdue: Boolean) {
    // An 8dp gap separates icon and text, and both are centred vertically so the 18dp icon lines
    // up with the label.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The content description is null because the text next to the icon already names the
        // action.
        Icon(Icons.Default.Payment, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(if (isOverdue) "Pay Now" else "Make Payment", fontWeight = FontWeight.SemiBold)
    }
}
