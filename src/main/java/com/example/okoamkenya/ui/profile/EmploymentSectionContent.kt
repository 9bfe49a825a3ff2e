/*
 * Renders the employment part of the profile editor inside a column: a read-only employment status
 * field with a dropdown of four fixed choices, then employer, occupation and monthly income
 * fields. Each field reads its value from the shared uiState and sends edits back through the
 * matching view model handler, so what is shown depends on the view model updating that state. The
 * dropdown's open flag is local remembered state, toggled by the trailing icon and cleared on
 * dismiss or selection. Only the income field shows an error message, taken from incomeError.
 */
package com.example.okoamkenya.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.WorkOutline
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.EmploymentSectionContent(
    viewModel: EditProfileViewModel,
    uiState: State<EditProfileUiState>
) {
    // Kept across recompositions by remember but not stored in the view model; the menu starts
    // closed.
    val employmentExpanded = remember { mutableStateOf(false) }
    // Rebuilt on each recomposition; these exact strings are what onEmploymentStatusChange
    // receives.
    val employmentOptions = listOf("Employed", "Self-Employed", "Unemployed", "Student")
    
    // Read-only field; the status is picked from the dropdown below
    OptionalTextField(
        value = uiState.value.employmentStatus,
        onValueChange = {},
        label = "Employment Status",
        readOnly = true,
        icon = Icons.Filled.BusinessCenter,
        trailingIcon = {
            IconButton(onClick = { employmentExpanded.value = !employmentExpanded.value }) {
                Icon(
                    if (employmentExpanded.value) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                    null
                )
            }
        }
    )
    
    // Sits after the field rather than inside it and shows only while employmentExpanded is true;
    // tapping outside closes it without changing the status.
    DropdownMenu(
        expanded = employmentExpanded.value,
        onDismissRequest = { employmentExpanded.value = false }
    ) {
        // A pick sends the option to the view model first, then closes the menu; the field shows
        // the new status only once uiState reflects it.
        employmentOptions.forEach { option ->
            DropdownMenuItem(
                text = { Text(option) },
                onClick = {
                    viewModel.onEmploymentStatusChange(option)
                    employmentExpanded.value = false
                }
            )
        }
    }
    
    Spacer(modifier = Modifier.height(12.dp))
    
    OptionalTextField(
        value = uiState.value.employer,
        onValueChange = { viewModel.onEmployerChange(it) },
        label = "Employer",
        icon = Icons.Filled.Business
    )
    
    Spacer(modifier = Modifier.height(12.dp))
    
    OptionalTextField(
        value = uiState.value.occupation,
        onValueChange = { viewModel.onOccupationChange(it) },
        label = "Occupation",
        icon = Icons.Filled.WorkOutline
    )
    
    Spacer(modifier = Modifier.height(12.dp))
    
    // The number keyboard only shapes input; the value stays a String.
    OptionalTextField(
        value = uiState.value.monthlyIncome,
        onValueChange = { viewModel.onMonthlyIncomeChange(it) },
        label = "Monthly Income (KES)",
        errorMessage = uiState.value.incomeError,
        keyboardType = KeyboardType.Number,
        icon = Icons.Filled.AttachMoney
    )
}
