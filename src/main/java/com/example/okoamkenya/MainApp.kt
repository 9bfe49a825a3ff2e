/*
 * Composes the app shell around a single AppState. That state supplies the scaffold's snackbar and
 * drawer states, decides whether the bottom bar is shown, and owns the navController that both the
 * bar and the NavHost use, so tab taps and in-screen navigation act on one back stack. Every
 * callback handed to AppNavGraph is either a bound AppState method or a wrapper object built from
 * appState, so every route change ends in an AppState method.
 */
package com.example.okoamkenya

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import com.example.okoamkenya.ui.home.OkoaMkenyaBottomBar
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.AppScaffold

/**
 * The root of the app: the theme, the app state, the scaffold with its snackbar host and the bottom
 * bar (shown on the bottom-bar sections only), and the navigation host on the "home" graph, whose
 * navigation lambdas all go through [AppState].
 */
@Composable
fun MainApp() {
    // OkoaMkenyaTheme.colors.background, read further down for the scaffold's containerColor, is
    // read inside this theme block.
    OkoaMkenyaTheme {
        // Created once in this composable and read by every part below, so the bottom bar, the
        // scaffold and the NavHost all share its navController and scaffoldState.
        val appState = rememberAppState()
        // Snackbars sent through appState.scaffoldState.snackbarHostState show up in this
        // scaffold. The innerPadding it passes to the content goes into the NavHost's modifier,
        // which keeps screen content out of the space the scaffold reserves, such as the bottom
        // bar.
        AppScaffold(
            snackbarHostState = appState.scaffoldState.snackbarHostState,
            drawerState = appState.scaffoldState.drawerState,
            bottomBar = {
                if (appState.shouldShowBottomBar) {
                    // The bar is built only while shouldShowBottomBar is true, and the !! on
                    // currentRoute requires that case to always have a non-null route; otherwise
                    // this line throws a NullPointerException. Tab taps go to
                    // navigateToBottomBarRoute, not to the navigateToRoute used by the graph.
                    OkoaMkenyaBottomBar(
                        tabs = appState.bottomBarTabs,
                        currentRoute = appState.currentRoute!!,
                        navigateToRoute = appState::navigateToBottomBarRoute
                    )
                }
            },
            containerColor = OkoaMkenyaTheme.colors.background
        ) { innerPadding ->
            NavHost(
                navController = appState.navController,
                startDestination = "home",
                modifier = Modifier.padding(innerPadding)
            ) {
                // The graph's destinations come from AppNavGraph; NavHost only fixes "home" as the
                // start destination. All arguments are named, so their order here need not follow
                // AppNavGraph's parameter list, and a callback can be moved or added anywhere in
                // this block.
                AppNavGraph(
                    upPress = appState::upPress,
                    navigateToRoute = appState::navigateToRoute,
                    onNavigateToLoanProducts = NavigateToLoanProducts(appState),
                    onNavigateToLoanDetails = NavigateToLoanDetails(appState),
                    onNavigateToApplyLoan = NavigateToApplyLoan(appState),
                    onNavigateToMyApplications = appState::navigateToMyApplications,
                    onNavigateToMyLoans = appState::navigateToMyLoans,
                    onNavigateToAdminManageProducts = appState::navigateToAdminManageProducts,
                    onNavigateToAdminCreateProduct = appState::navigateToAdminCreateProduct,
                    onNavigateToAdminEditProduct = appState::navigateToAdminEditProduct,
                    onNavigateToDocumentsUpload = appState::navigateToDocumentsUpload,
                    onNavigateToEmailVerification = appState::navigateToEmailVerification,
                    onNavigateToApplicationDetails = appState::navigateToApplicationDetails,
                    onNavigateToReApplyLoanScreen = appState::navigateToReapplyLoan,
                    onNavigateToCameraScreen = appState::navigateToCamera,
                    navigateApplyToCamera = appState::navigateApplyToCamera,
                    onNavigateToAgentDashboard = appState::navigateToAgentDashboard,
                    onNavigateToReferral = appState::navigateToAgentReferral,
                    onNavigateToAgentCommission = appState::navigateToAgentCommission,
                    onNavigateToAdminAgent = appState::navigateToAdminAgent,
                    onNavigateToAdminCommission = appState::navigateToAdminCommission,
                    onNavigateToAgentReviewApplications = appState::navigateToAgentReviewApplications,
                    onNavigateToAgentDetails = NavigateToAgentDetails(appState),
                    onNavigateToAgentReviewDetail = NavigateToAgentReviewDetail(appState),
                    onNavigateToCreateAgent = NavigateToCreateAgent(appState),
                    onNavigateToAdminApplicationDetails = NavigateToAdminApplicationDetails(appState),
                    onNavigateToAdminApplications = NavigateToAdminApplications(appState),
                    onNavigateToMyApplicationsFromApplyLoan = NavigateToMyApplicationsFromApplyLoan(appState),
                    onNavigateToLoanPayment = NavigateToLoanPayment(appState),
                    onNavigateToForgotPassword = NavigateToForgotPassword(appState),
                    onNavigateToVerifyResetCode = NavigateToVerifyResetCode(appState),
                    onNavigateToResetPassword = NavigateToResetPassword(appState),
                    onNavigateToConsents = NavigateToConsents(appState),
                    onNavigateToNotificationsRoute = NavigateToNotificationsRoute(appState),
                    onNavigateToCompleteProfile = NavigateToCompleteProfileRoute(appState),
                    onNavigateToChangePassword = NavigateToChangePassword(appState),
                    onNavigateToAbout = NavigateToAbout(appState),
                    onNavigateToHelp = NavigateToHelp(appState),
                    onNavigateToSecurity = NavigateToSecurity(appState),
                    onNavigateToPaymentHistory = NavigateToPaymentHistory(appState),
                )
            }
        }
    }
}
