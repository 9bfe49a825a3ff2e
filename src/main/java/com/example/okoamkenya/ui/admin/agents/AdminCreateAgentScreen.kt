package com.example.okoamkenya.ui.admin.agents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.components.LoadingButton
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * Makes an agent in one of two ways: a new account with an agent profile ("New Agent"), or an
 * existing user, found by a search of at least two characters, promoted to agent ("Promote
 * User"). Users who are already agents are not listed. Success shows the message with the new
 * referral code; an expired session calls onNavigateToLogin, which leads to login.
 */
@Composable
fun AdminCreateAgentScreen(
    upPress: () -> Unit,
    onNavigateToLogin: () -> Unit,
    viewModel: AdminCreateAgentViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState by viewModel.uiState.collectAsState()
    val searchState by viewModel.userSearchState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedName by rememberSaveable { mutableStateOf("") }
    val fields = Field.entries.associateWith { remember(it) { mutableStateOf(it.initial) } }
    fun value(field: Field) = fields.getValue(field).value.trim()

    LaunchedEffect(uiState.sessionExpired) {
        if (uiState.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { AdminTopBar("Add Agent", upPress) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            TabRow(selectedTabIndex = tab) {
                listOf("New Agent", "Promote User").forEachIndexed { index, title ->
                    Tab(selected = tab == index, onClick = { tab = index; viewModel.onSuccessHandled() }, text = { Text(title) })
                }
            }
            if (uiState.isSuccess) {
                Card(colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.successLight)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(uiState.successMessage ?: "", color = OkoaMkenyaTheme.colors.textPrimary)
                        TextButton(onClick = upPress) { Text("Back to Agents") }
                    }
                }
            }
            uiState.error?.let { Text(it, color = OkoaMkenyaTheme.colors.error) }

            val newAgent = tab == 0
            if (newAgent) {
                listOf(Field.FIRST_NAME, Field.LAST_NAME, Field.EMAIL, Field.PHONE, Field.PASSWORD).forEach { FieldInput(it, fields.getValue(it)) }
            } else {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it; viewModel.searchUsers(it.trim()) },
                    label = { Text("Search users by name, email or phone") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                searchState.error?.let { Text(it, color = OkoaMkenyaTheme.colors.error) }
                if (searchState.isSearching) Text("Searching…", color = OkoaMkenyaTheme.colors.textSecondary)
                else if (query.trim().length >= 2 && searchState.results.isEmpty() && searchState.error == null) {
                    Text("No users found", color = OkoaMkenyaTheme.colors.textSecondary)
                }
                searchState.results.forEach { user ->
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { selected = user.id; selectedName = user.fullName },
                        colors = CardDefaults.cardColors(
                            containerColor = if (selected == user.id) OkoaMkenyaTheme.colors.infoLight else OkoaMkenyaTheme.colors.cardBackground
                        )
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(user.fullName, fontWeight = FontWeight.Bold, color = OkoaMkenyaTheme.colors.textPrimary)
                            Text("${user.email} · ${user.phoneNumber}", color = OkoaMkenyaTheme.colors.textSecondary)
                        }
                    }
                }
                if (selected != null) Text("Selected: $selectedName", color = OkoaMkenyaTheme.colors.brand)
                FieldInput(Field.MIN_REPAYMENT, fields.getValue(Field.MIN_REPAYMENT))
            }
            listOf(Field.RATE, Field.BUSINESS, Field.COUNTY, Field.TOWN).forEach { FieldInput(it, fields.getValue(it)) }

            val rate = value(Field.RATE).toDoubleOrNull()
            val minRepayment = value(Field.MIN_REPAYMENT).toDoubleOrNull()
            LoadingButton(
                text = if (newAgent) "Create Agent" else "Promote to Agent",
                isLoading = uiState.isLoading,
                enabled = rate != null && if (newAgent) {
                    listOf(Field.FIRST_NAME, Field.LAST_NAME, Field.EMAIL, Field.PHONE, Field.PASSWORD).all { value(it).isNotEmpty() }
                } else selected != null && minRepayment != null
            ) {
                val business = value(Field.BUSINESS).ifEmpty { null }
                val county = value(Field.COUNTY).ifEmpty { null }
                val town = value(Field.TOWN).ifEmpty { null }
                if (newAgent) {
                    viewModel.createAgent(
                        value(Field.FIRST_NAME), value(Field.LAST_NAME), value(Field.EMAIL), value(Field.PHONE),
                        fields.getValue(Field.PASSWORD).value, rate!!, business, county, town
                    )
                } else {
                    viewModel.promoteUserToAgent(selected!!, rate!!, minRepayment!!, business, county, town)
                }
            }
        }
    }
}

private enum class Field(val label: String, val initial: String = "", val keyboard: KeyboardType = KeyboardType.Text) {
    FIRST_NAME("First Name"),
    LAST_NAME("Last Name"),
    EMAIL("Email", keyboard = KeyboardType.Email),
    PHONE("Phone Number", keyboard = KeyboardType.Phone),
    PASSWORD("Password", keyboard = KeyboardType.Password),
    MIN_REPAYMENT("Minimum Repayment (%)", "70.0", KeyboardType.Decimal),
    RATE("Commission Rate (%)", "2.5", KeyboardType.Decimal),
    BUSINESS("Business Name (optional)"),
    COUNTY("County (optional)"),
    TOWN("Town (optional)")
}

@Composable
private fun FieldInput(field: Field, state: MutableState<String>) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(field.label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = field.keyboard),
        visualTransformation = if (field == Field.PASSWORD) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
