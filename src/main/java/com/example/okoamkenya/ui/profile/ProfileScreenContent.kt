/*
 * Renders the profile screen body from a ProfileUiState. While the first user load is pending it
 * shows a centered progress spinner, and once a user is present it shows a scrollable column of
 * menu sections. Each menu row only forwards to one of the navigation lambdas passed in by the
 * caller, so no navigation logic lives here. Admin, agent and referral sections depend on flags of
 * the separate user argument, while the header reads the user held in the state. Logout is only
 * requested here, by setting a MutableState that the caller owns.
 */
package com.example.okoamkenya.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.okoamkenya.model.auth.User
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Holds no state of its own apart from the remembered scroll position, and every action goes to a
 * parameter. The two User sources matter. uiState.user picks which branch renders and feeds the
 * header, while user decides the role sections. So a null user hides the admin, agent and referral
 * items even when the header is showing.
 */
@Composable
internal fun ProfileScreenContent(
    modifier: Modifier,
    uiState: ProfileUiState,
    user: User?,
    onNavigateToEditProfile: () -> Unit,
    onNavigateToAdminPanel: () -> Unit,
    onNavigateToAdminApplications: () -> Unit,
    onNavigateToAdminAgent: () -> Unit,
    onNavigateToAdminCommission: () -> Unit,
    onNavigateToAgentDashboardPanel: () -> Unit,
    onNavigateToReferral: () -> Unit,
    onNavigateToAgentReviewApplications: () -> Unit,
    onNavigateToAgentCommission: () -> Unit,
    onNavigateToChangePassword: () -> Unit,
    onNavigateToSecurity: () -> Unit,
    onNavigateToNotifications: () -> Unit,
    onNavigateToHelp: () -> Unit,
    onNavigateToAbout: () -> Unit,
    showLogoutDialog: MutableState<Boolean>
) {
    // The when has no else branch, so nothing at all is composed when loading has finished and
    // uiState.user is still null, as after a failed load.
    when {
        // The spinner appears only before any user has arrived. A reload while a user is already
        // in state (isLoading true, user set) falls through to the next branch, so the existing
        // content stays on screen instead of being replaced by a spinner.
        uiState.isLoading && uiState.user == null -> {
            // Built on a fresh Modifier rather than the modifier parameter, so whatever the caller
            // passes in does not apply to the loading state.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    color = OkoaMkenyaTheme.colors.primary
                )
            }
        }

        uiState.user != null -> {
            // rememberScrollState keeps the scroll offset across recompositions, and
            // verticalScroll lets the header, up to six sections and the logout button overflow
            // the screen. The header's uiState.user!! rests on this branch's non-null condition.
            // Its photo click reuses the edit-profile navigation, the same target as the Edit
            // Profile row.
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Compact Profile Header
                CompactProfileHeader(
                    user = uiState.user!!,
                    profileCompletion = uiState.profileCompletionPercentage,
                    onChangePhotoClick = onNavigateToEditProfile
                )

                // Each section is followed by a 16 dp gap. The optional sections keep their spacer
                // inside their own if, so a hidden section leaves no extra space.
                Spacer(modifier = Modifier.height(16.dp))

                // Admin Tools Section (Only visible to admin users)
                if (user?.isAdmin == true) {
                    // A user flagged as both admin and agent sees both tool sections, admin first.
                    // The == true comparison treats a null user or a null flag as not admin.
                    ProfileMenuSection(
                        title = "Admin Tools",
                        items = listOf(
                            ProfileMenuItem(
                                icon = Icons.Default.AdminPanelSettings,
                                title = "Loan Products",
                                subtitle = "Manage loan products",
                                onClick = onNavigateToAdminPanel
                            ),
                            ProfileMenuItem(
                                icon = Icons.Default.Assignment,
                                title = "Applications",
                                subtitle = "Review applications",
                                onClick = onNavigateToAdminApplications
                            ),
                            ProfileMenuItem(
                                icon = Icons.Default.SupportAgent,
                                title = "Agent Management",
                                subtitle = "Create & manage agents",
                                onClick = onNavigateToAdminAgent
                            ),
                            ProfileMenuItem(
                                icon = Icons.Default.AccountBalance,
                                title = "Commissions",
                                subtitle = "Manage commission rates",
                                onClick = onNavigateToAdminCommission
                            )
                        )
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // Agent Tools Section (Only visible to agent users)
                if (user?.isAgent == true) {
                    // Uses the same null handling as the admin block, so a missing user or an
                    // isAgent that is not true leaves out all four agent entries.
                    ProfileMenuSection(
                        title = "Agent Tools",
                        items = listOf(
                            ProfileMenuItem(
                                icon = Icons.Default.Dashboard,
                                title = "Agent Dashboard",
                                subtitle = "View performance metrics",
                                onClick = onNavigateToAgentDashboardPanel
                            ),
                            ProfileMenuItem(
                                icon = Icons.Default.People,
                                title = "My Referrals",
                                subtitle = "Manage referred users",
                                onClick = onNavigateToReferral
                            ),
                            ProfileMenuItem(
                                icon = Icons.Default.RateReview,
                                title = "Review Applications",
                                subtitle = "Review referred applications",
                                onClick = onNavigateToAgentReviewApplications
                            ),
                            ProfileMenuItem(
                                icon = Icons.Default.Payments,
                                title = "Commission Tracking",
                                subtitle = "View earnings & payments",
                                onClick = onNavigateToAgentCommission
                            )
                        )
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // Account Section
                ProfileMenuSection(
                    title = "Account",
                    items = listOf(
                        ProfileMenuItem(
                            icon = Icons.Default.Edit,
                            title = "Edit Profile",
                            subtitle = "Update personal information",
                            onClick = onNavigateToEditProfile
                        ),
                        ProfileMenuItem(
                            icon = Icons.Default.Lock,
                            title = "Change Password",
                            subtitle = "Update your password",
                            onClick = onNavigateToChangePassword
                        ),
                        ProfileMenuItem(
                            icon = Icons.Default.Security,
                            title = "Security",
                            subtitle = "Privacy & security settings",
                            onClick = onNavigateToSecurity
                        )
                    )
                )

                Spacer(modifier = Modifier.height(16.dp))

                // Preferences Section
                ProfileMenuSection(
                    title = "Preferences",
                    items = listOf(
                        ProfileMenuItem(
                            icon = Icons.Default.Notifications,
                            title = "Notifications",
                            subtitle = "Manage notification settings",
                            onClick = onNavigateToNotifications
                        )
                    )
                )

                Spacer(modifier = Modifier.height(16.dp))

                // Support Section
                ProfileMenuSection(
                    title = "Support",
                    items = listOf(
                        ProfileMenuItem(
                            icon = Icons.Default.Help,
                            title = "Help & Support",
                            subtitle = "Get help with the app",
                            onClick = onNavigateToHelp
                        ),
                        ProfileMenuItem(
                            icon = Icons.Default.Info,
                            title = "About",
                            subtitle = "App version & information",
                            onClick = onNavigateToAbout
                        )
                    )
                )

                // Support is the last section that always shows. After it come the optional
                // referral block and the logout button. The button's click only sets
                // showLogoutDialog to true, leaving the confirmation and the actual sign-out to
                // whatever reads that state.
                Spacer(modifier = Modifier.height(16.dp))

                // Referral Information (if user was referred)
                if (user?.isReferred == true) {
                    // This single row is for display only, since its onClick is an empty lambda.
                    // The subtitle falls back to N/A when usedReferralCode is null, so a user
                    // flagged isReferred without a stored code shows "Code: N/A".
                    ProfileMenuSection(
                        title = "Referral Information",
                        items = listOf(
                            ProfileMenuItem(
                                icon = Icons.Default.CardGiftcard,
                                title = "Referred by Agent",
                                subtitle = "Code: ${user?.usedReferralCode ?: "N/A"}",
                                onClick = { }
                            )
                        )
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // Logout Button
                LogoutButton(
                    onClick = { showLogoutDialog.value = true }
                )

                // This 32 dp gap, twice the section spacing, leaves room below the logout button
                // at the end of the scrollable column.
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}
