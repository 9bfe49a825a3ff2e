/*
 * Holds the app's navigation and snackbar wiring for Compose screens. rememberAppState builds one
 * AppState per set of inputs, and that AppState's init starts a coroutine that passes
 * SnackbarManager messages one at a time to the scaffold's snackbar host. Screens call the
 * navigate methods. Most of these first check that the calling back stack entry is RESUMED, then
 * build a route string inline and pass it to the shared NavHostController. Bottom bar visibility
 * comes from the current back stack entry. The bottom bar path saves and restores tab state by
 * popping to the graph's start destination, which findStartDestination locates.
 */
package com.example.okoamkenya

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.okoamkenya.model.SnackbarManager
import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.model.loans.products.RepaymentFrequency
import com.example.okoamkenya.ui.home.HomeSections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.AppScaffoldState
import unnamed.rememberAppScaffoldState

/**
 * Each argument is a key of remember. A new AppState, with a new snackbar collector launched in
 * coroutineScope, is built whenever any of them changes, such as a new Resources after a
 * configuration change. Otherwise the same instance survives recomposition.
 */
@Composable
fun rememberAppState(
    scaffoldState: AppScaffoldState = rememberAppScaffoldState(),
    navController: NavHostController = rememberNavController(),
    snackbarManager: SnackbarManager = SnackbarManager,
    resources: Resources = resources(),
    coroutineScope: CoroutineScope = rememberCoroutineScope(),
) = remember(
    scaffoldState,
    navController,
    snackbarManager,
    resources,
    coroutineScope,
) {
    AppState(
        scaffoldState,
        navController,
        snackbarManager,
        resources,
        coroutineScope,
    )
}

/**
 * Route state is not stored here but read from navController each time. scaffoldState is the same
 * object the scaffold uses to display snackbars.
 */
class AppState(
    val scaffoldState: AppScaffoldState,
    val navController: NavHostController,
    private val snackbarManager: SnackbarManager,
    private val resources: Resources,
    coroutineScope: CoroutineScope,
) {

    init {
        // Keeps collecting until coroutineScope is cancelled. collect handles one emission at a
        // time, so no later list is processed while showSnackbar below is suspended.
        coroutineScope.launch {
            snackbarManager.messages.collect { currentMessages ->
                if (currentMessages.isNotEmpty()) {
                    // Only the head of the list is handled per emission; an empty list does
                    // nothing.
                    val message = currentMessages[0]
                    // messageId is resolved as a resource id, and getText throws
                    // Resources.NotFoundException if it names no resource. toString drops any
                    // styling from the returned CharSequence.
                    val text = resources.getText(message.messageId)
                    scaffoldState.snackbarHostState.showSnackbar(text.toString())
                    // Reports the message by its id only after the snackbar call has returned.
                    snackbarManager.setMessageShown(message.id)
                }
            }
        }
    }

    /**
     * Array form of the bottom bar sections, in the order HomeSections lists them.
     */
    val bottomBarTabs = HomeSections.bottomBarSections.toTypedArray()
    private val bottomBarRoutes = bottomBarTabs.map { it.route }
    /**
     * The bottom bar stays hidden on these routes even if one of them is also a bottom bar route.
     */
    private val authRoutes = listOf(
        HomeSections.SPLASH.route,
        HomeSections.LOGIN.route,
        HomeSections.REGISTER.route
    )

    val shouldShowBottomBar: Boolean
        @Composable get() {
            // Reading the back stack as Compose state makes callers of this getter recompose when
            // the current entry changes. For example, with no entry the route is null and the bar
            // is hidden, while on a tab route other than SPLASH, LOGIN or REGISTER the bar shows.
            val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
            return currentRoute != null && currentRoute in bottomBarRoutes && currentRoute !in authRoutes
        }

    fun upPress() {
        navController.navigateUp()
    }

    fun navigateToRoute(route: String) {
        // Asking for the route already shown does nothing, so no second copy is pushed.
        if (route != navController.currentDestination?.route) {
            when (route) {
                // Dashboard and login both pop up to id 0 inclusively before adding the target.
                // Register, below, keeps the stack and only reuses a copy already on top.
                HomeSections.DASHBOARD.route -> {
                    navController.navigate(route) {
                        popUpTo(0) { inclusive = true }
                        launchSingleTop = true
                    }
                }
                HomeSections.LOGIN.route -> {
                    navController.navigate(route) {
                        popUpTo(0) { inclusive = true }
                        launchSingleTop = true
                    }
                }
                HomeSections.REGISTER.route -> {
                    navController.navigate(route) {
                        launchSingleTop = true
                    }
                }
                // The EDIT_PROFILE branch and the else branch behave the same. The current entry
                // is not RESUMED while a transition runs or after it has been left, so a repeated
                // tap during that time is dropped.
                HomeSections.EDIT_PROFILE.route -> {
                    navController.currentBackStackEntry?.let { entry ->
                        if (entry.lifecycleIsResumed()) {
                            navController.navigate(route) { launchSingleTop = true }
                        }
                    }
                }
                else -> {
                    navController.currentBackStackEntry?.let { entry ->
                        if (entry.lifecycleIsResumed()) {
                            navController.navigate(route) { launchSingleTop = true }
                        }
                    }
                }
            }
        }
    }

    fun navigateToBottomBarRoute(route: String) {
        if (route != navController.currentDestination?.route) {
            // Dashboard clears earlier entries the same way navigateToRoute does. Other tabs pop
            // back to the start destination while saving the popped state, and restore any state
            // saved for the target. For example, start → A → B followed by tab C gives start → C
            // with A and B saved, and choosing tab A later brings A and B back.
            if (route == HomeSections.DASHBOARD.route) {
                navController.navigate(route) {
                    launchSingleTop = true
                    popUpTo(0) { inclusive = true }
                }
            } else {
                navController.navigate(route) {
                    launchSingleTop = true
                    restoreState = true
                    // findStartDestination descends through nested graphs, so the pop target is a
                    // screen rather than a graph. inclusive = false keeps that start screen on the
                    // stack.
                    popUpTo(navController.graph.findStartDestination().id) {
                        saveState = true
                        inclusive = false
                    }
                }
            }
        }
    }

    // Loan-related navigation methods
    fun navigateToLoanProducts(from: NavBackStackEntry) {
        // Goes through the bottom bar path, so the products tab gets the same save and restore as
        // a tab tap.
        if (from.lifecycleIsResumed()) {
            navigateToBottomBarRoute("loans/products")
        }
    }

    fun navigateToLoanDetails(productId: Int, from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            // Product 7 gives loans/details/7.
            navController.navigate("loans/details/$productId") { launchSingleTop = true }
        }
    }

    fun navigateToLoanPayment(loanId: String, from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("loan/payment/$loanId") { launchSingleTop = true }
        }
    }

    fun navigateToPaymentHistory(loanId: String, from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("payment_history/$loanId") { launchSingleTop = true }
        }
    }

    fun navigateToApplyLoan(
        productId: Int,
        amount: Double? = null,
        duration: Int? = null,
        repaymentFrequency: RepaymentFrequency? = null,
        from: NavBackStackEntry
    ) {
        if (from.lifecycleIsResumed()) {
            // For example, productId 3, amount 5000.0, duration 12 and no frequency give
            // loans/apply/3?loanAmount=5000.0&loanDuration=12. With all three null the route is
            // just loans/apply/3. The frequency is written with its toString, and no value is
            // URL-encoded.
            var route = "loans/apply/$productId"
            val queryParams = mutableListOf<String>()

            amount?.let { queryParams.add("loanAmount=$it") }
            duration?.let { queryParams.add("loanDuration=$it") }
            // Include repayment frequency in navigation
            repaymentFrequency?.let { queryParams.add("repayment_frequency_key=$it") }

            if (queryParams.isNotEmpty()) route += "?" + queryParams.joinToString("&")
            navController.navigate(route) { launchSingleTop = true }
        }
    }

    fun navigateToDocumentsUpload(applicationId: String, from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            // Unlike most calls here it sets no launchSingleTop, so a second call while the upload
            // screen is on top pushes another copy.
            navController.navigate("documents/$applicationId")
        }
    }

    fun navigateToMyApplications(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("loans/my-applications")
        }
    }

    fun navigateToMyApplicationsFromApplyLoan(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            // Pops up to and including the entry for from's destination, so going back from the
            // applications list skips the apply screen that led there.
            navController.navigate("loans/my-applications") {
                launchSingleTop = true
                popUpTo(from.destination.id) { inclusive = true }
            }
        }
    }

    fun navigateToMyLoans(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            // Like navigateToLoanProducts, this uses the tab path with its save and restore.
            navigateToBottomBarRoute("loans/my-loans")
        }
    }

    // Admin navigation methods
    fun navigateToAdminManageProducts(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("admin/products/manage")
        }
    }

    fun navigateToAdminCreateProduct(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("admin/products/create")
        }
    }

    fun navigateToAdminEditProduct(productId: Int, from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("admin/products/edit/$productId") { launchSingleTop = true }
        }
    }

    // Email verification navigation
    fun navigateToEmailVerification(email: String) {
        // Skips the RESUMED check, so it navigates whatever state the caller is in. The email is
        // placed in the path as given. Popping register inclusively means going back from
        // verification does not return to the form.
        val route = "${HomeSections.EMAIL_VERIFICATION.route}/$email"
        navController.navigate(route) {
            popUpTo(HomeSections.REGISTER.route) {
                inclusive = true
            }
            launchSingleTop = true
        }
    }

    fun navigateToApplicationDetails(applicationId: String, from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("applications/details/$applicationId") {
                launchSingleTop = true
            }
        }
    }

    fun navigateToReapplyLoan(productId: Int, applicationId: String, from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            // Reuses the apply route with an applicationId query in place of the amount, duration
            // and frequency queries that navigateToApplyLoan builds.
            navController.navigate("loans/apply/$productId?applicationId=$applicationId") {
                launchSingleTop = true
            }
        }
    }

    fun navigateToCamera(documentType: DocumentType, applicationId: String, from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            // The document type's name and the application id become two path segments.
            // navigateApplyToCamera below uses only the type.
            navController.navigate("camera/${documentType.name}/$applicationId") {
                launchSingleTop = true
            }
        }
    }

    fun navigateApplyToCamera(documentType: DocumentType, from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("apply_camera/${documentType.name}") {
                launchSingleTop = true
            }
        }
    }

    // Return to the documents upload route
    fun navigateBackToDocumentUpload(applicationId: String) {
        // Has no lifecycle check, so it navigates even when called while no entry is RESUMED.
        navController.navigate("documents/$applicationId") {
            // Pop the back stack up to and including the "documents" route
            popUpTo("documents") { inclusive = true }
            launchSingleTop = true
        }
    }

    // ========== AGENT & ADMIN NAVIGATION METHODS ==========
    fun navigateToAgentDashboard(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("agent/dashboard")
        }
    }

    fun navigateToAgentReferral(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("agent/referral")
        }
    }

    fun navigateToAgentCommission(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("agent/commission")
        }
    }

    fun navigateToAdminAgent(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("admin/agent")
        }
    }

    fun navigateToAdminCommission(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("admin/commissions")
        }
    }

    // Agent review applications navigation
    fun navigateToAgentReviewApplications(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("agent/review")
        }
    }

    fun navigateToCreateAgent(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("create/agent")
        }
    }

    fun navigateToAgentDetails(agentId: String, from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("admin/agent/detail/$agentId") {
                launchSingleTop = true
            }
        }
    }

    fun navigateToAgentReviewDetail(referralUserId: String, applicationId: String, from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            // Referral user first, then application, so u1 and a9 give agent/review/detail/u1/a9.
            navController.navigate("agent/review/detail/$referralUserId/$applicationId") {
                launchSingleTop = true
            }
        }
    }

    // ========== ADMIN APPLICATIONS NAVIGATION METHODS ==========
    fun navigateToAdminApplications(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("admin/applications")
        }
    }

    fun navigateToAdminApplicationDetails(applicationId: String, from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("admin/applications/details/$applicationId") {
                launchSingleTop = true
            }
        }
    }

    // Forgot Password Navigation
    fun navigateToForgotPassword(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("forgot_password") {
                launchSingleTop = true
            }
        }
    }

    // Verify Reset Code Navigation
    fun navigateToVerifyResetCode(email: String, from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("verify_reset_code/$email") {
                // Removes forgot_password and everything above it, so going back from the code
                // screen does not reopen the email form.
                popUpTo("forgot_password") { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // Reset Password Navigation
    fun navigateToResetPassword(email: String, code: String, from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            // Email and code both go into the path as raw segments.
            navController.navigate("reset_password/$email/$code") {
                popUpTo("forgot_password") { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // ========== SETTINGS NAVIGATION METHODS ==========
    fun navigateToConsents(from: NavBackStackEntry) {
        // The settings calls from here on have only the RESUMED guard and no launchSingleTop.
        if (from.lifecycleIsResumed()) {
            navController.navigate("consents")
        }
    }

    fun navigateToNotificationsRoute(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("notifications")
        }
    }

    fun navigateToCompleteProfileRoute(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("complete_profile")
        }
    }

    fun navigateToChangePassword(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("change_password")
        }
    }

    fun navigateToAbout(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("about")
        }
    }

    fun navigateToHelp(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("help")
        }
    }

    fun navigateToSecurity(from: NavBackStackEntry) {
        if (from.lifecycleIsResumed()) {
            navController.navigate("security")
        }
    }

    /**
     * Reads the destination at call time without Compose state, so unlike shouldShowBottomBar it
     * does not cause recomposition when the route changes. It is null until a destination is set.
     */
    val currentRoute: String?
        get() = navController.currentDestination?.route
}

//Reading Navigation Events
internal fun NavBackStackEntry.lifecycleIsResumed() =
    this.lifecycle.currentState == Lifecycle.State.RESUMED

/**
 * Supplies rememberAppState's default, where the returned object is one of the remember keys.
 */
@Composable
private fun resources(): Resources {
    // Read the configuration so that a configuration change recomposes with fresh resources
    LocalConfiguration.current
    return LocalContext.current.resources
}

/**
 * findNode returns null when no node has the start id.
 */
private val NavGraph.startDestination: NavDestination?
    get() = findNode(startDestinationId)

/**
 * Follows nested graphs down to the first destination that is not itself a graph.
 */
internal fun NavDestination.findStartDestination(): NavDestination {
    // A root graph whose start is a nested graph, whose own start is a screen, resolves to that
    // screen. A plain destination returns itself. The !! throws if a graph's start id matches no
    // node.
    var startDestination = this
    while (startDestination is NavGraph) {
        startDestination = startDestination.startDestination!!
    }
    return startDestination
}
