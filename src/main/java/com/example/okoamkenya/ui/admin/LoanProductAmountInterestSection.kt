/*
 * Compose section of the loan product form covering the amount range, interest rate, rate period,
 * repayment frequency and rate type. The text fields pass each keystroke to a ViewModel change
 * handler and mark errors from the state's error strings. The three menus keep their open flags
 * locally and report the chosen enum constant to the ViewModel. A preview line and RateInfoCard
 * echo the rate as typed and the chosen enums, so both change as the user edits.
 */
package com.example.okoamkenya.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.okoamkenya.model.loans.InterestRateType
import com.example.okoamkenya.model.loans.products.InterestRatePeriod
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Renders the amount, interest-rate, period, frequency and rate-type inputs. Every read goes
 * through uiState.value, so this section recomposes when the form state changes. All inputs are
 * disabled while isSaving is true.
 */
@Composable
internal fun ColumnScope.LoanProductAmountInterestSection(
    viewModel: LoanProductFormViewModel,
    uiState: State<LoanProductFormUiState>
) {
            // The two amount fields share one row. Each has weight 1f, so each takes half the
            // width after the 12dp gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // remember(viewModel) keeps one handler reference across recompositions until the
                // ViewModel instance changes. The handler gets the raw text, not a number.
                OutlinedTextField(
                    value = uiState.value.minAmount,
                    onValueChange = remember(viewModel) { viewModel::onMinAmountChange },
                    label = { Text("Min Amount (KES) *") },
                    modifier = Modifier.weight(1f),
                    enabled = !uiState.value.isSaving,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    isError = uiState.value.minAmountError != null,
                    colors = textFieldColors()
                )
                // Each amount field turns red from its own error property. Both can be red at once
                // while the line below shows only one message.
                OutlinedTextField(
                    value = uiState.value.maxAmount,
                    onValueChange = remember(viewModel) { viewModel::onMaxAmountChange },
                    label = { Text("Max Amount (KES) *") },
                    modifier = Modifier.weight(1f),
                    enabled = !uiState.value.isSaving,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    isError = uiState.value.maxAmountError != null,
                    colors = textFieldColors()
                )
            }
            if (uiState.value.minAmountError != null || uiState.value.maxAmountError != null) {
                // Only one message is shown: the min-amount error wins when both are set. The
                // check above ensures at least one side of ?: is non-null when this line runs.
                ErrorText(uiState.value.minAmountError ?: uiState.value.maxAmountError!!)
            }

            // Fixed 12dp spacers separate each input group in this section.
            Spacer(Modifier.height(12.dp))
            // The % placeholder shows only while the field is empty. Whatever is typed goes to
            // onInterestRateChange unparsed.
            OutlinedTextField(
                value = uiState.value.interestRate,
                onValueChange = remember(viewModel) { viewModel::onInterestRateChange },
                label = { Text("Interest Rate *") },
                placeholder = { Text("%") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.value.isSaving,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                isError = uiState.value.interestRateError != null,
                colors = textFieldColors()
            )
            // An error takes the place of the preview line, so the two never show together.
            if (uiState.value.interestRateError != null) {
                // Both reads of interestRateError happen in the same composition snapshot, so the
                // value tested in the if is the one read here.
                ErrorText(uiState.value.interestRateError!!)
            } else {
                // A blank rate previews as "0". For example, an empty field previews as "Will
                // display as: 0% " followed by the period text, and "12" previews as "12% "
                // followed by it.
                val displayRate = if (uiState.value.interestRate.isBlank()) "0" else uiState.value.interestRate
                // The period label comes from InterestRatePeriod.toDisplayString(), the same text
                // the period field and its menu show.
                val ratePeriod = uiState.value.interestRatePeriod.toDisplayString()
                // Non-blank input is shown exactly as typed, with no validation. For example,
                // "12.5" previews as "12.5% " followed by the period label.
                Text(
                    "Will display as: $displayRate% $ratePeriod",
                    style = MaterialTheme.typography.bodySmall,
                    color = OkoaMkenyaTheme.colors.textSecondary,
                    modifier = Modifier.padding(start = 16.dp, top = 4.dp)
                )
            }

            Spacer(Modifier.height(12.dp))
            // Open/closed state lives in the composition, not the ViewModel, so it resets if this
            // section leaves composition. The field is read-only with a no-op onValueChange, so
            // only the trailing icon or the menu changes this flag.
            var periodExpanded by remember { mutableStateOf(false) }
            // The field text is the current period's toDisplayString(), so it always matches the
            // label of the menu item last picked.
            OutlinedTextField(
                value = uiState.value.interestRatePeriod.toDisplayString(),
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.value.isSaving,
                readOnly = true,
                label = { Text("Interest Rate Period *") },
                trailingIcon = {
                    IconButton(onClick = { periodExpanded = !periodExpanded }) { Icon(if (periodExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, null) }
                },
                colors = textFieldColors()
            )
            // Lists every InterestRatePeriod in declaration order. A pick first sends the constant
            // to the ViewModel and then closes the menu, so no second tap on the icon is needed.
            DropdownMenu(
                expanded = periodExpanded,
                onDismissRequest = { periodExpanded = false },
                content = {
                    InterestRatePeriod.entries.forEach { p ->
                        DropdownMenuItem(
                            text = { Text(p.toDisplayString()) },
                            onClick = {
                                viewModel.onInterestRatePeriodChange(p)
                                periodExpanded = false
                            }
                        )
                    }
                }
            )

            Spacer(Modifier.height(12.dp))
            // A separate remember flag from periodExpanded. Like it, this one resets to closed
            // when the section leaves composition.
            var freqExpanded by remember { mutableStateOf(false) }
            // Shows the current RepaymentFrequency through toDisplayString(). The frequency is
            // stored apart from the rate period, and nothing here ties the two together.
            OutlinedTextField(
                value = uiState.value.repaymentFrequency.toDisplayString(),
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.value.isSaving,
                readOnly = true,
                label = { Text("Repayment Frequency *") },
                trailingIcon = {
                    IconButton(onClick = { freqExpanded = !freqExpanded }) { Icon(if (freqExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, null) }
                },
                colors = textFieldColors()
            )
            // Follows the same pattern as the period menu: each item forwards its constant to
            // onRepaymentFrequencyChange and then closes the menu.
            DropdownMenu(
                expanded = freqExpanded,
                onDismissRequest = { freqExpanded = false },
                content = {
                    RepaymentFrequency.entries.forEach { f ->
                        DropdownMenuItem(
                            text = { Text(f.toDisplayString()) },
                            onClick = {
                                viewModel.onRepaymentFrequencyChange(f)
                                freqExpanded = false
                            }
                        )
                    }
                }
            )

            // RateInfoCard comes after both enum menus and reads the same state. Its content
            // follows the latest rate text and the latest picks made above.
            Spacer(Modifier.height(12.dp))
            // The card gets the raw rate string and both enums from the current state. It updates
            // on each keystroke and each menu choice.
            RateInfoCard(
                interestRate = uiState.value.interestRate,
                ratePeriod = uiState.value.interestRatePeriod,
                frequency = uiState.value.repaymentFrequency
            )

            Spacer(Modifier.height(12.dp))
            // A third local open flag, this one for the interest rate type menu.
            var interestTypeExpanded by remember { mutableStateOf(false) }
            // The field shows the enum name with underscores turned into spaces, as EnumDropdown
            // labels its options, rather than a toDisplayString() label.
            OutlinedTextField(
                value = uiState.value.interestRateType.name.replace("_", " "),
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.value.isSaving,
                readOnly = true,
                label = { Text("Interest Rate Type *") },
                trailingIcon = {
                    IconButton(onClick = { interestTypeExpanded = !interestTypeExpanded }) { Icon(if (interestTypeExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, null) }
                },
                colors = textFieldColors()
            )
            // Unlike the two menus above, labels here come from the enum name rather than
            // toDisplayString().
            DropdownMenu(
                expanded = interestTypeExpanded,
                onDismissRequest = { interestTypeExpanded = false },
                content = {
                    InterestRateType.entries.forEach { t ->
                        DropdownMenuItem(
                            text = { Text(t.name.replace("_", " ")) },
                            onClick = {
                                viewModel.onInterestRateTypeChange(t)
                                interestTypeExpanded = false
                            }
                        )
                    }
                }
            )
}
