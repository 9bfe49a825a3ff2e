/*
 * Generic Compose dropdown for picking one constant of an enum. The caller owns the selection and
 * passes its text in as selectedValue. The menu's open state lives only inside this composable.
 */
package com.example.okoamkenya.ui.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * A read-only field showing selectedValue; its arrow opens a menu of the enum's options, labelled
 * by constant name ("PER_MONTH" as "PER MONTH"). Picking one calls onValueSelected and closes it.
 */
@Composable
fun <T : Enum<T>> EnumDropdown(
    label: String,
    selectedValue: String,
    options: List<T>,
    onValueSelected: (T) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    // Held in remember, so the flag survives recomposition but resets to closed whenever the
    // dropdown leaves composition. The caller never sees it.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        // The field is readOnly with a no-op onValueChange, so its text changes only when the
        // caller passes a new selectedValue after onValueSelected. selectedValue is not checked
        // against options, so the caller chooses how it is formatted.
        OutlinedTextField(
            value = selectedValue,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            label = { Text(label) },
            trailingIcon = {
                IconButton(onClick = { expanded = !expanded }, enabled = enabled) {
                    // The arrow points up while the menu is open. The label doubles as the icon's
                    // content description.
                    Icon(
                        if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        contentDescription = label
                    )
                }
            },
            colors = textFieldColors()
        )
        // Tapping outside the menu only closes it. onValueSelected is not called, so the selection
        // stays as it was.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Items appear in the order of options. An empty list opens an empty menu, and
            // duplicate entries show as duplicate items.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.name.replace("_", " ")) },
                    onClick = {
                        onValueSelected(option)
                        expanded = false
                    }
                )
            }
        }
    }
}
