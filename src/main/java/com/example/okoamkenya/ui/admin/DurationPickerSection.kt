/*
 * Compose layout for a pair of numeric text inputs that share one error message. The caller owns
 * both values as strings: each keystroke goes straight to the matching callback unparsed. The
 * caller also decides which error text, if any, to show.
 */
package com.example.okoamkenya.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Minimum and maximum loan duration side by side, with one error line below. The form passes the
 * product's durations, which are whole months.
 */
@Composable
fun DurationPickerSection(
    minMonths: String,
    maxMonths: String,
    onMinMonthsChange: (String) -> Unit,
    onMaxMonthsChange: (String) -> Unit,
    error: String?,
    enabled: Boolean
) {
    Column {
        // Both fields take weight 1f, so they split the row width equally after the 12dp gap. Top
        // alignment keeps their tops level.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The number keyboard is only a hint. Any text the field receives still reaches
            // onMinMonthsChange as a raw string, so the caller must parse and check it.
            OutlinedTextField(
                value = minMonths,
                onValueChange = onMinMonthsChange,
                label = { Text("Min Duration (months) *") },
                enabled = enabled,
                isError = error != null,
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = textFieldColors()
            )
            // The single error marks both fields red together, because it is not tied to either
            // side.
            OutlinedTextField(
                value = maxMonths,
                onValueChange = onMaxMonthsChange,
                label = { Text("Max Duration (months) *") },
                enabled = enabled,
                isError = error != null,
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = textFieldColors()
            )
        }
        // With a null error nothing is drawn under the row, so the section is one field high.
        error?.let { ErrorText(it) }
    }
}
