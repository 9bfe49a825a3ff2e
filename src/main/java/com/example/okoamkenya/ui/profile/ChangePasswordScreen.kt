package com.example.okoamkenya.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.okoamkenya.AppViewModelProvider
import com.example.okoamkenya.ui.components.AppTextField
import com.example.okoamkenya.ui.components.LoadingButton
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold
import unnamed.rememberAppScaffoldState

/**
 * Current, new and confirmed password. A server failure such as a wrong current password shows
 * under the fields; success shows a snackbar and goes back. An expired session calls
 * onNavigateToLogin, which leads to login.
 */
@Composable
fun ChangePasswordScreen(
    upPress: () -> Unit,
    onNavigateToLogin: () -> Unit,
    viewModel: ChangePasswordViewModel = viewModel(factory = AppViewModelProvider.Factory)
) {
    val uiState by viewModel.uiState.collectAsState()
    val scaffoldState = rememberAppScaffoldState()

    LaunchedEffect(uiState.sessionExpired) {
        if (uiState.sessionExpired) {
            viewModel.onSessionExpiredHandled()
            onNavigateToLogin()
        }
    }

    LaunchedEffect(uiState.isSuccess) {
        if (uiState.isSuccess) {
            scaffoldState.snackbarHostState.showSnackbar("Password changed successfully")
            upPress()
        }
    }

    AppScaffold(
        snackbarHostState = scaffoldState.snackbarHostState,
        topBar = { ProfileTopBar("Change Password", upPress) },
        containerColor = OkoaMkenyaTheme.colors.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            AppTextField(
                value = uiState.currentPassword,
                onValueChange = viewModel::onCurrentPasswordChange,
                label = "Current Password",
                placeholder = "Enter your current password",
                leadingIcon = Icons.Filled.Lock,
                isPassword = true,
                isError = uiState.currentPasswordError != null,
                errorMessage = uiState.currentPasswordError,
                modifier = Modifier.fillMaxWidth()
            )
            AppTextField(
                value = uiState.newPassword,
                onValueChange = viewModel::onNewPasswordChange,
                label = "New Password",
                placeholder = "At least 8 characters",
                leadingIcon = Icons.Filled.LockReset,
                isPassword = true,
                isError = uiState.newPasswordError != null,
                errorMessage = uiState.newPasswordError,
                modifier = Modifier.fillMaxWidth()
            )
            AppTextField(
                value = uiState.confirmPassword,
                onValueChange = viewModel::onConfirmPasswordChange,
                label = "Confirm New Password",
                placeholder = "Repeat the new password",
                leadingIcon = Icons.Filled.LockReset,
                isPassword = true,
                isError = uiState.confirmPasswordError != null,
                errorMessage = uiState.confirmPasswordError,
                modifier = Modifier.fillMaxWidth(),
                imeAction = ImeAction.Done
            )
            uiState.error?.let {
                Text(text = it, color = OkoaMkenyaTheme.colors.error)
            }
            LoadingButton(
                text = "Update Password",
                isLoading = uiState.isLoading,
                enabled = !uiState.isSuccess,
                onClick = viewModel::changePassword
            )
        }
    }
}
