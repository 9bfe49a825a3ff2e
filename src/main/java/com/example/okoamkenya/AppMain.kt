/*
 * Builds the app's navigation map as an extension on NavGraphBuilder. It first adds a nested graph
 * with the route "home" that starts at the splash section, then adds flat routes for loans,
 * applications, documents, camera, agent, admin, password reset, profile and payment screens. The
 * builder never navigates itself. Each destination wraps one screen and turns that screen's
 * callbacks into calls on the lambdas passed in, usually adding its own NavBackStackEntry so the
 * caller knows which entry the move starts from. The route patterns and argument names here must
 * match the strings the caller builds, because arguments are matched and read by name.
 */
package com.example.okoamkenya

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.navArgument

import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import com.example.okoamkenya.ui.admin.LoanProductFormScreen
import com.example.okoamkenya.ui.admin.ManageLoanProductsScreen
import com.example.okoamkenya.ui.admin.agents.AdminAgentDetailScreen
import com.example.okoamkenya.ui.admin.agents.AdminAgentsScreen
import com.example.okoamkenya.ui.admin.agents.AdminCreateAgentScreen
import com.example.okoamkenya.ui.admin.applications.AdminApplicationDetailScreen
import com.example.okoamkenya.ui.admin.applications.AdminApplicationsScreen
import com.example.okoamkenya.ui.admin.commissions.AdminCommissionManagementScreen
import com.example.okoamkenya.ui.agent.AgentCommissionsScreen
import com.example.okoamkenya.ui.agent.AgentDashboardScreen
import com.example.okoamkenya.ui.agent.referrals.AgentReferralsScreen
import com.example.okoamkenya.ui.agent.reviews.AgentApplicationReviewsScreen
import com.example.okoamkenya.ui.agent.reviews.AgentReviewDetailScreen
import com.example.okoamkenya.ui.auth.completeprofile.CompleteProfileScreen
import com.example.okoamkenya.ui.auth.forgotpassword.ForgotPasswordScreen
import com.example.okoamkenya.ui.auth.forgotpassword.ResetPasswordScreen
import com.example.okoamkenya.ui.auth.forgotpassword.VerifyResetCodeScreen
import com.example.okoamkenya.ui.documents.CameraScreen
import com.example.okoamkenya.ui.documents.DocumentUploadScreen
import com.example.okoamkenya.ui.home.HomeSections
import com.example.okoamkenya.ui.home.addHomeGraph
import com.example.okoamkenya.ui.loans.LoanDetailsScreen
import com.example.okoamkenya.ui.loans.applications.ApplicationDetailsScreen
import com.example.okoamkenya.ui.loans.applications.ApplyLoanScreen
import com.example.okoamkenya.ui.loans.applications.MyApplicationsScreen
import com.example.okoamkenya.ui.loans.notifications.LoanConsentScreen
import com.example.okoamkenya.ui.notifications.NotificationScreen
import com.example.okoamkenya.ui.payment.MakePaymentScreen
import com.example.okoamkenya.ui.payment.PaymentHistoryScreen
import com.example.okoamkenya.ui.profile.AboutScreen
import com.example.okoamkenya.ui.profile.ChangePasswordScreen
import com.example.okoamkenya.ui.profile.HelpSupportScreen
import com.example.okoamkenya.ui.profile.SecurityScreen
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Renders OkoaMkenyaTheme with an empty content lambda, so this composable draws nothing of its
 * own. The routes below exist only where AppNavGraph is invoked, which must be inside a
 * NavGraphBuilder scope.
 */
@Composable
fun AppMain() {
    OkoaMkenyaTheme { }
}

/**
 * Registers the "home" graph and every top-level destination of the app. Each destination forwards
 * its own NavBackStackEntry to the caller's navigation lambdas. Most of them map their
 * onNavigateToLogin to HomeSections.LOGIN.route. The exceptions are CompleteProfileScreen and
 * ApplyLoanScreen's onNavigateToDashboard, which go to DASHBOARD.
 */
fun NavGraphBuilder.AppNavGraph(
    upPress: () -> Unit,
    navigateToRoute: (String) -> Unit,
    onNavigateToLoanProducts: (NavBackStackEntry) -> Unit,
    onNavigateToLoanDetails: (Int, NavBackStackEntry) -> Unit,
    onNavigateToApplyLoan: (Int, Double, Int, RepaymentFrequency, NavBackStackEntry) -> Unit,
    onNavigateToMyApplications: (NavBackStackEntry) -> Unit,
    onNavigateToMyLoans: (NavBackStackEntry) -> Unit,
    onNavigateToAdminManageProducts: (NavBackStackEntry) -> Unit,
    onNavigateToAdminCreateProduct: (NavBackStackEntry) -> Unit,
    onNavigateToAdminEditProduct: (Int, NavBackStackEntry) -> Unit,
    onNavigateToDocumentsUpload: (String, NavBackStackEntry) -> Unit,
    onNavigateToEmailVerification: (String) -> Unit,
    onNavigateToApplicationDetails: (String, NavBackStackEntry) -> Unit,
    onNavigateToReApplyLoanScreen: (Int, String, NavBackStackEntry) -> Unit,
    onNavigateToCameraScreen: (DocumentType, String, NavBackStackEntry) -> Unit,
    navigateApplyToCamera: (DocumentType, NavBackStackEntry) -> Unit,
    onNavigateToAgentDashboard: (NavBackStackEntry) -> Unit,
    onNavigateToReferral: (NavBackStackEntry) -> Unit,
    onNavigateToAgentCommission: (NavBackStackEntry) -> Unit,
    onNavigateToAdminAgent: (NavBackStackEntry) -> Unit,
    onNavigateToAdminCommission: (NavBackStackEntry) -> Unit,
    onNavigateToAgentReviewApplications: (NavBackStackEntry) -> Unit,
    onNavigateToAgentDetails: (String, NavBackStackEntry) -> Unit,
    onNavigateToAgentReviewDetail: (String, String, NavBackStackEntry) -> Unit,
    onNavigateToCreateAgent: (NavBackStackEntry) -> Unit,
    onNavigateToAdminApplicationDetails: (String, NavBackStackEntry) -> Unit,
    onNavigateToAdminApplications: (NavBackStackEntry) -> Unit,
    onNavigateToMyApplicationsFromApplyLoan: (NavBackStackEntry) -> Unit,
    onNavigateToLoanPayment: (String, NavBackStackEntry) -> Unit,
    onNavigateToForgotPassword: (NavBackStackEntry) -> Unit,
    onNavigateToVerifyResetCode: (String, NavBackStackEntry) -> Unit,
    onNavigateToResetPassword: (String, String, NavBackStackEntry) -> Unit,
    onNavigateToConsents: (NavBackStackEntry) -> Unit,
    onNavigateToNotificationsRoute: (NavBackStackEntry) -> Unit,
    onNavigateToCompleteProfile: (NavBackStackEntry) -> Unit,
    onNavigateToChangePassword: (NavBackStackEntry) -> Unit,
    onNavigateToAbout: (NavBackStackEntry) -> Unit,
    onNavigateToHelp: (NavBackStackEntry) -> Unit,
    onNavigateToSecurity: (NavBackStackEntry) -> Unit,
    onNavigateToPaymentHistory: (String, NavBackStackEntry) -> Unit,
) {

    // Navigating to "home" lands on the splash section first, because HomeSections.SPLASH.route is
    // this nested graph's start destination. addHomeGraph receives most lambdas unchanged. The
    // destinations below instead wrap them and attach their own back stack entry.
    navigation(startDestination = HomeSections.SPLASH.route, route = "home") {
        // onNavigateToRoute receives the raw navigateToRoute, so it takes a complete route string.
        // onNavigateToLoanPayment instead takes a loan id plus the current back stack entry.
        addHomeGraph(
            navigateToRoute = navigateToRoute,
            onNavigateToEmailVerification = onNavigateToEmailVerification,
            onNavigateToLoanProducts = onNavigateToLoanProducts,
            onNavigateToMyApplications = onNavigateToMyApplications,
            onNavigateToMyLoans = onNavigateToMyLoans,
            onNavigateToAdminManageProducts = onNavigateToAdminManageProducts,
            onNavigateToAgentDashboard = onNavigateToAgentDashboard,
            onNavigateToReferral = onNavigateToReferral,
            onNavigateToAgentCommission = onNavigateToAgentCommission,
            onNavigateToAdminAgent = onNavigateToAdminAgent, // Admin Agent List/Stats
            onNavigateToAdminCommission = onNavigateToAdminCommission, // Admin Commission List/Stats
            onNavigateToAgentReviewApplications = onNavigateToAgentReviewApplications,
            onNavigateToCreateAgent = onNavigateToCreateAgent, // Admin create agent route
            onNavigateToAdminApplications = onNavigateToAdminApplications,
            onNavigateToLoanDetails = onNavigateToLoanDetails,
            onNavigateToRoute = navigateToRoute,
            onNavigateToLoanPayment = onNavigateToLoanPayment,
            onNavigateToForgotPassword = onNavigateToForgotPassword,
            onNavigateToConsents = onNavigateToConsents,
            onNavigateToNotificationsRoute = onNavigateToNotificationsRoute,
            onNavigateToApplicationDetails = onNavigateToApplicationDetails,
            onNavigateToCompleteProfile = onNavigateToCompleteProfile,
            onNavigateToChangePassword = onNavigateToChangePassword,
            onNavigateToAbout = onNavigateToAbout,
            onNavigateToHelp = onNavigateToHelp,
            onNavigateToSecurity = onNavigateToSecurity,
            onNavigateToDocumentUpload = onNavigateToDocumentsUpload,
            onNavigateToPaymentHistory = onNavigateToPaymentHistory,
            upPress = upPress,
        )
    }

    // Destinations outside the home graph that need specific arguments.

    // --- Loan Details Route (Detail Screen) ---
    composable(
        route = "loans/details/{loanId}",
        arguments = listOf(
            navArgument("loanId") { type = NavType.IntType }
        ),
    ) { backStackEntry ->
        // Get the ID argument from the back stack entry
        val productId = requireNotNull(backStackEntry.arguments).getInt("loanId")

        // The loanId path segment is typed IntType, so a non-numeric segment such as
        // "loans/details/abc" does not match this route at all. requireNotNull throws
        // IllegalArgumentException only when the arguments bundle itself is absent. The apply
        // callback forwards product.id from the loaded product rather than the route's productId.
        // For example, a click with 5000.0, 6 months and a chosen frequency becomes
        // onNavigateToApplyLoan(product.id, 5000.0, 6, frequency, backStackEntry).
        LoanDetailsScreen(
            productId = productId,
            upPress = upPress,
            onApplyLoanClick = { product, selectedAmount, selectedMonths, selectedRepaymentFrequency ->
                onNavigateToApplyLoan(
                    product.id,
                    selectedAmount,
                    selectedMonths,
                    selectedRepaymentFrequency,
                    backStackEntry
                )
            },
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }

    // --- Loan Payment Route ---
    composable(
        route = "loan/payment/{loanId}",
        arguments = listOf(navArgument("loanId") { type = NavType.StringType }),
    ) { backStackEntry ->
        MakePaymentScreen(
            upPress = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }

    // --- Loan Application Route (Full Screen) ---
    composable(
        route = "loans/apply/{loanId}?loanAmount={loanAmount}&loanDuration={loanDuration}&applicationId={applicationId}&repayment_frequency_key={repayment_frequency_key}",
        arguments = listOf(
            navArgument("loanId") { type = NavType.IntType },
            navArgument("loanAmount") {
                // The amount is declared as a nullable string even though the caller's lambda
                // takes a Double. A value such as 5000.0 therefore reaches this entry as the text
                // "5000.0", and it is null when the query parameter is left out.
                type = NavType.StringType; nullable = true; defaultValue = null
            },
            navArgument("loanDuration") {
                // The duration also travels as a nullable string, so an Int of 6 months arrives as
                // "6". Because every query argument defaults to null, a bare "loans/apply/3" still
                // matches this route.
                type = NavType.StringType; nullable = true; defaultValue = null
            },
            // Argument for the re-application flow (null for a new application)
            navArgument("applicationId") {
                // A null default lets one route serve both flows. When the caller fills this query
                // parameter it marks a re-application, and when it leaves it out the entry holds
                // null.
                type = NavType.StringType; nullable = true; defaultValue = null
            },
            navArgument("repayment_frequency_key") {
                // The frequency key is a plain string, not a RepaymentFrequency, so the caller
                // must encode the enum into text under exactly this snake_case name. A misspelt
                // query key is ignored, and the argument then stays null.
                type = NavType.StringType; nullable = true; defaultValue = null
            },
        ),
    ) { backStackEntry ->
        ApplyLoanScreen(
            upPress = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) },
            onNavigateToMyApplications = {
                onNavigateToMyApplicationsFromApplyLoan(backStackEntry)
            }, onNavigateToDashboard = { navigateToRoute(HomeSections.DASHBOARD.route) },
            onNavigateToCameraScreen = {
                navigateApplyToCamera(it, backStackEntry)
            },
        )
    }

    // --- Application Details Route (Detail Screen) ---
    composable(
        route = "applications/details/{applicationId}",
        arguments = listOf(navArgument("applicationId") { type = NavType.StringType }),
    ) { backStackEntry ->
        // Extract the actual application ID from the route
        val applicationId =
            backStackEntry.arguments?.getString("applicationId")!!

        // The !! throws NullPointerException only if the bundle or key is missing. The id is a
        // required path segment, so a matched route always supplies it. Re-applying passes
        // application.loanProductId and application.id as two separate values, and loan payment
        // passes the loan id the screen chooses.
        ApplicationDetailsScreen(
            applicationId = applicationId,
            upPress = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) },
            onNavigateToDocumentsUpload = { appId ->
                onNavigateToDocumentsUpload(appId, backStackEntry)
            },
            onNavigateToReApplyLoanScreen = { application ->
                onNavigateToReApplyLoanScreen(application.loanProductId, application.id, backStackEntry)
            },
            onNavigateToLoanPayment = { loanId ->
                onNavigateToLoanPayment(loanId, backStackEntry)
            }
        )
    }

    // --- My Applications List Route ---
    composable(
        route = "loans/my-applications",
    ) { backStackEntry ->
        MyApplicationsScreen(
            upPress = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) },
            onViewApplicationDetails = { applicationId ->
                onNavigateToApplicationDetails(applicationId, backStackEntry)
            },
        )
    }

    // --- Admin Loan Product Management Route (List/Dashboard) ---
    composable(
        route = "admin/products/manage",
    ) { backStackEntry ->
        ManageLoanProductsScreen(
            upPress = upPress,
            onCreateProductClick = { onNavigateToAdminCreateProduct(backStackEntry) },
            onViewProductDetails = { productId ->
                onNavigateToAdminEditProduct(
                    productId, backStackEntry
                )
            },
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }

    // --- Admin Loan Product Creation Route ---
    composable(
        route = "admin/products/create",
    ) { loanFormEntry ->
        LoanProductFormScreen(
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) },
            onNavigateBack = upPress,
        )
    }

    // --- Admin Loan Product Edit Route ---
    composable(
        route = "admin/products/edit/{productId}",
        arguments = listOf(navArgument("productId") { type = NavType.IntType }),
    ) { loanFormEntry ->
        LoanProductFormScreen(
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) },
            onNavigateBack = upPress,
        )
    }

    // --- Document Upload Route ---
    composable(
        route = "documents/{applicationId}",
        arguments = listOf(navArgument("applicationId") {
            // applicationId is required for this route to match but is not read in this block.
            // DocumentUploadScreen receives no id from here, and its camera callback supplies the
            // document type and id that are forwarded to onNavigateToCameraScreen.
            type = NavType.StringType
        })
    ) { backStackEntry ->
        DocumentUploadScreen(
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) },
            onNavigateToCameraScreen = { docType, id ->
                onNavigateToCameraScreen(docType, id, backStackEntry)
            },
        )
    }

    // --- Camera Route ---
    composable(
        route = "camera/{documentType}/{applicationId}",
        arguments = listOf(
            navArgument("documentType") { type = NavType.StringType },
            navArgument("applicationId") { type = NavType.StringType })
    ) {
        // Both path segments are required for a match, but neither is read here. CameraScreen is
        // given only up and login callbacks, and the documentType and applicationId values stay in
        // this entry's arguments.
        CameraScreen(
            upPress = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }
    // This second camera route serves the apply flow. Only documentType sits in the path, so
    // navigateApplyToCamera needs no application id.
    composable(
        route = "apply_camera/{documentType}",
        arguments = listOf(
            navArgument("documentType") { type = NavType.StringType },
            // Ensure applicationId is optional here: defaults to "apply_flow"
            navArgument("applicationId") {
                // The route pattern has no {applicationId} placeholder, so navigating by this
                // route leaves the argument at "apply_flow". Both camera destinations therefore
                // carry an applicationId argument, with this fixed text standing in during the
                // apply flow.
                type = NavType.StringType; defaultValue = "apply_flow"
            }
        )) {
        // This is the same screen with the same callbacks as the camera route above. The two
        // destinations differ only in how their arguments are filled.
        CameraScreen(
            upPress = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }

    // --- Agent Dashboard Route ---
    composable(
        route = "agent/dashboard",
    ) { backStackEntry ->
        AgentDashboardScreen(
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) },
            onNavigateToCommission = { onNavigateToAgentCommission(backStackEntry) },
            onNavigateToReferrals = { onNavigateToReferral(backStackEntry) },
            onNavigateToAgentReviewApplications = { onNavigateToAgentReviewApplications(backStackEntry) },
            onNavigateToManageAgents = {}
        )
    }

    // --- Agent Referrals List Route ---
    composable(
        route = "agent/referral",
    ) { backStackEntry ->
        AgentReferralsScreen(
            upPress = upPress,
            onNavigateToDetails = {},
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }

    // --- Agent Commissions List Route ---
    composable(
        route = "agent/commission",
    ) {
        // The entry is not captured here because no callback needs it. Back goes through upPress,
        // and an auth failure goes to LOGIN.
        AgentCommissionsScreen(
            upPress = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }

    // --- Admin Agent Management Route (Stats + List) ---
    composable(
        route = "admin/agent"
    ) { backStackEntry ->
        AdminAgentsScreen(
            upPress = upPress,
            onViewAgentDetails = { agentUserId ->
                onNavigateToAgentDetails(agentUserId, backStackEntry)
            },
            onViewCommissions = {
                onNavigateToAdminCommission(backStackEntry)
            },
            onCreateAgentClick = {
                onNavigateToCreateAgent(backStackEntry)
            },
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }

    // --- Admin Commission Management Route (Stats + List) ---
    composable(
        route = "admin/commissions"
    ) {
        // Commission management is also reachable from the admin agent screen, where
        // onViewCommissions calls onNavigateToAdminCommission with that screen's entry.
        AdminCommissionManagementScreen(
            upPress = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }

    // --- Admin Create Agent Route ---
    composable(
        route = "create/agent"
    ) {
        // Create agent is reached from the admin agent screen through onCreateAgentClick. It
        // leaves only by upPress or by going to login.
        AdminCreateAgentScreen(
            upPress = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) })
    }

    // --- Agent Latest Reviews List Route ---
    composable(
        route = "agent/review"
    ) { backStackEntry ->
        AgentApplicationReviewsScreen(
            upPress = upPress,
            // Navigate to the detail route with necessary IDs
            onViewDetails = { referralId, applicationId ->
                onNavigateToAgentReviewDetail(referralId, applicationId, backStackEntry)
            },
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }

    // --- Admin Agent Details Route (Full Dashboard) ---
    composable(
        route = "admin/agent/detail/{agentId}",
        arguments = listOf(
            navArgument("agentId") { type = NavType.StringType }
        ),
    ) { backStackEntry ->
        AdminAgentDetailScreen(
            upPress = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }

    // --- Agent Application Detail Route (Full Screen) ---
    composable(
        route = "agent/review/detail/{referralUserId}/{applicationId}",
        arguments = listOf(
            navArgument("referralUserId") { type = NavType.StringType },
            navArgument("applicationId") { type = NavType.StringType }
        )
    ) {
        // Both referralUserId and applicationId are required path segments. They are filled by
        // onNavigateToAgentReviewDetail from the reviews list, which passes them in that order
        // (referral id, then application id). Neither is read in this block.
        AgentReviewDetailScreen(
            upPress = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }

    // --- Admin Applications List Route ---
    composable(
        route = "admin/applications",
    ) { backStackEntry ->
        AdminApplicationsScreen(
            upPress = upPress,
            onViewDetails = { applicationId ->
                onNavigateToAdminApplicationDetails(
                    applicationId, backStackEntry
                )
            },
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }

    // --- Admin Application Details Route (Full Screen) ---
    composable(
        route = "admin/applications/details/{applicationId}",
        arguments = listOf(navArgument("applicationId") {
            // applicationId must be present for a match but is not read here. The screen's payment
            // history callback forwards a loan id, not the application id, together with this
            // entry.
            type = NavType.StringType
        })
    ) { backStackEntry ->
        AdminApplicationDetailScreen(
            upPress = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) },
            onNavigateToPaymentHistory = { loanId ->
                onNavigateToPaymentHistory(loanId, backStackEntry)
            }
        )
    }

    // Forgot Password Route
    composable(
        route = "forgot_password",
    ) { backStackEntry ->
        ForgotPasswordScreen(
            onNavigateBack = upPress,
            // Navigate to the verification route, passing the email argument
            onNavigateToVerifyReset = { email ->
                onNavigateToVerifyResetCode(email, backStackEntry)
            }
        )
    }

    // Verify Reset Code Route
    composable(
        route = "verify_reset_code/{email}",
        arguments = listOf(
            navArgument("email") { type = NavType.StringType })
    ) { backStackEntry ->
        // Retrieve the email argument from the back stack entry's arguments
        val email = backStackEntry.arguments?.getString("email") ?: ""
        // The email falls back to "" only when the bundle or key is missing, since a matched route
        // always has the segment. The reset callback forwards enteredEmail as the screen reports
        // it, not this route value, along with the code.
        VerifyResetCodeScreen(
            email = email,
            onNavigateBack = upPress,
            // Navigate to the set password route, passing email and code
            onNavigateToResetPassword = { enteredEmail, code ->
                onNavigateToResetPassword(enteredEmail, code, backStackEntry)
            }
        )
    }

    // Reset Password Route (Password Only Setter)
    composable(
        route = "reset_password/{email}/{code}",
        arguments = listOf(navArgument("email") { type = NavType.StringType },
            navArgument("code") { type = NavType.StringType })
    ) { backStackEntry ->
        // Retrieve the email and code from the route arguments
        val email = backStackEntry.arguments?.getString("email") ?: ""
        // The same empty-string fallback applies to the code. Both email and code are path
        // segments, so an empty value cannot be matched from a route, because "reset_password//x"
        // has an empty segment.
        val code = backStackEntry.arguments?.getString("code") ?: ""
        // This route has no back callback. Its only exit is LOGIN, which ends the forgot, verify
        // and reset chain.
        ResetPasswordScreen(
            email = email, code = code,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) },
        )
    }

    // --- Consents Route ---
    composable(
        route = "consents",
    ) { backStackEntry ->
        LoanConsentScreen(
            upPress = upPress
        )
    }

    // --- Notifications Route ---
    composable(
        route = "notifications",
    ) { backStackEntry ->
        NotificationScreen(
            upPress = upPress,
            onNotificationClick = { category ->
                onNavigateToConsents(backStackEntry)
            },
            onNavigateToMyApplications = { onNavigateToMyApplications(backStackEntry) },
            onNavigateToAdminApplications = { onNavigateToAdminApplications(backStackEntry) },
            onNavigateToAgentReviewApplications = {
                onNavigateToAgentReviewApplications(
                    backStackEntry
                )
            }
        )
    }

    // Complete profile has no upPress. Its only exit is the dashboard, reached through the raw
    // navigateToRoute.
    composable(
        route = "complete_profile",
    ) {
        CompleteProfileScreen(
            onNavigateToDashboard = { navigateToRoute(HomeSections.DASHBOARD.route) },
        )
    }

    // Change password is reached from the security route, whose onChangePasswordClick passes that
    // security entry to onNavigateToChangePassword.
    composable(
        route = "change_password",
    ) {
        // Besides going back, this screen can send the user to LOGIN through the shared route.
        ChangePasswordScreen(
            upPress = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }

    // About takes no entry and no other callback, so the user can only leave it with upPress.
    composable(
        route = "about",
    ) {
        AboutScreen(
            upPress = upPress,
        )
    }

    // The security entry is captured so that onNavigateToChangePassword knows the move starts
    // here.
    composable(
        route = "security",
    ) { backStackEntry ->
        SecurityScreen(
            upPress = upPress,
            onChangePasswordClick = { onNavigateToChangePassword(backStackEntry) }
        )
    }

    // Help, like About, leaves only with upPress and reads no route arguments.
    composable(
        route = "help",
    ) {
        HelpSupportScreen(
            upPress = upPress,
        )
    }

    // --- Payment History Route (List Screen) ---
    composable(
        route = "payment_history/{loanId}",
        arguments = listOf(navArgument("loanId") { type = NavType.StringType }),
    ) { backStackEntry ->
        PaymentHistoryScreen(
            upPress = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) },
            false,
        )
    }
}
