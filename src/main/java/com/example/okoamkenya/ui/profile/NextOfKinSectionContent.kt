/*
 * Renders the next-of-kin fields (name, phone and relationship) in a column, each bound to uiState
 * for display and to a view model handler for edits. The phone field uses a phone keyboard and
 * shows phoneError as its message. The relationship field offers example values as a placeholder.
 */
package com.example.okoamkenya.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.NextOfKinSectionContent(
    viewModel: EditProfileViewModel,
    uiState: State<EditProfileUiState>
) {
    // Function references pass each typed string straight to the view model; the field shows the
    // new text only after uiState changes.
    OptionalTextField(
        value = uiState.value.nextOfKinName,
        onValueChange = viewModel::onNextOfKinNameChange,
        label = "Name",
        icon = Icons.Filled.Person
    )
    
    Spacer(modifier = Modifier.height(12.dp))
    
    OptionalTextField(
        value = uiState.value.nextOfKinPhone,
        onValueChange = viewModel::onNextOfKinPhoneChange,
        label = "Phone Number",
        errorMessage = uiState.value.phoneError,
        keyboardType = KeyboardType.Phone,
        icon = Icons.Filled.Phone
    )
    
    Spacer(modifier = Modifier.height(12.dp))
    
    OptionalTextField(
        value = uiState.value.nextOfKinRelationship,
        onValueChange = viewModel::onNextOfKinRelationshipChange,
        label = "Relationship",
        icon = Icons.Filled.FamilyRestroom,
        placeholder = "Spouse, Parent, Sibling, etc."
    )
}
