/*
 * Renders the profile-completion form: a heading, a phone number field, a national ID field and a
 * submit button. The public ColumnScope extension wraps the incoming state in a State holder and
 * passes it, with the view model and focus manager, to a private helper whose Content builds the
 * layout. Each text field shows only the value held in the state, so typed text appears once the
 * view model's change handler produces a new state and it is passed back in. Submitting can start
 * from the keyboard's Done action on the ID field or from the button, and both paths clear focus
 * before calling submit.
 */
package com.example.okoamkenya.ui.auth.completeprofile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Form body of the profile card, called from inside the card's column.
 */
@Composable
fun ColumnScope.CardContent(model: CompleteProfileViewModel, manager: FocusManager, uiState: CompleteProfileUiState) {
    // rememberUpdatedState keeps the same State object across recompositions and sets its value to
    // the latest uiState each time, so the helper always reads current data through it.
    val state = rememberUpdatedState(uiState)
    // A new helper is built on every composition; with brings it into scope so its member
    // extension Content can be called on this function's ColumnScope receiver.
    with(CompleteProfileCardContent(model, manager, state)) { Content() }
}

/**
 * Holds only references passed in by CardContent and keeps no state of its own; every displayed
 * value is read through uiState.
 */
private class CompleteProfileCardContent(
    private val model: CompleteProfileViewModel,
    private val manager: FocusManager,
    private val uiState: State<CompleteProfileUiState>,
) {

    /**
     * As both a member and a ColumnScope extension, Content can be called only where a helper
     * instance and a ColumnScope are both receivers, as in CardContent.
     */
    @Composable
    fun ColumnScope.Content() {
        // Delegated read: each access to state reads uiState.value, so this composable recomposes
        // when that value changes.
        val state by uiState

        // 24 dp padding on every side, with children stacked from the top and aligned to the start
        // edge.
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Complete Your Profile",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Your phone number is required to apply for loans and receive notifications.",
                style = MaterialTheme.typography.bodySmall.copy(color = OkoaMkenyaTheme.colors.textSecondary),
            )
            // The phone field below shows phoneNumberError under itself and is drawn in its error
            // style whenever that error is non-null. Its Next action moves focus down to the
            // national ID field.
            Spacer(Modifier.height(20.dp))

            // ── Phone Number ──────────────────────────────────────────────────────────
            OutlinedTextField(
                value = state.phoneNumber,
                onValueChange = model::onPhoneNumberChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Phone Number") },
                placeholder = { Text("07XX XXX XXX") },
                leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
                supportingText = { state.phoneNumberError?.let { Text(it) } },
                isError = state.phoneNumberError != null,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Next,
                ),
                keyboardActions = KeyboardActions(
                    onNext = { manager.moveFocus(FocusDirection.Down) },
                ),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = OkoaMkenyaTheme.colors.primary,
                    cursorColor = OkoaMkenyaTheme.colors.primary,
                    focusedLabelColor = OkoaMkenyaTheme.colors.primary,
                ),
            )
            // The national ID field below shows no error text and has no error state. Its Done
            // action does the same as the button: it clears focus, then calls submit.
            Spacer(Modifier.height(16.dp))

            // ── National ID ───────────────────────────────────────────────────────────
            OutlinedTextField(
                value = state.nationalId,
                onValueChange = model::onNationalIdChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("National ID") },
                leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { manager.clearFocus(); model.submit() },
                ),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = OkoaMkenyaTheme.colors.primary,
                    cursorColor = OkoaMkenyaTheme.colors.primary,
                    focusedLabelColor = OkoaMkenyaTheme.colors.primary,
                ),
            )
            Spacer(Modifier.height(8.dp))

            Card(
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(
                    containerColor = OkoaMkenyaTheme.colors.primary.copy(alpha = 0.08f),
                ),
            ) { Text("Card content") }
            Spacer(Modifier.height(24.dp))

            // Focus is cleared before submit, so no field keeps focus while the request runs. The
            // button is disabled while isLoading is true, so taps during loading do not call
            // submit.
            Button(
                onClick = { manager.clearFocus(); model.submit() },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !state.isLoading,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = OkoaMkenyaTheme.colors.primary),
            ) {
                // While loading, a 24 dp spinner replaces the label. The fixed 56 dp height keeps
                // the button the same size when its content changes.
                if (state.isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                } else {
                    Text("Continue")
                }
            }
        }
    }
}
