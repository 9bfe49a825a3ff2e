/*
 * Registers the home destinations on a NavGraphBuilder and draws an animated bottom navigation
 * bar. Each destination builds one screen and routes that screen's callbacks to lambdas the caller
 * supplies, passing along the destination's back stack entry when a lambda takes one. The bar
 * turns the current route into a tab index. AppBottomNavLayout then animates one selection
 * fraction per slot and a sliding indicator position toward that index. Its measure policy reads
 * those animated values on every frame, so the selected slot widens to twice the others while the
 * indicator glides beneath it. AppBottomNavigationItem and its item layout keep the icon centred
 * and fade and scale the label in beside it as the selection progress rises.
 */
package com.example.okoamkenya.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.example.okoamkenya.ui.auth.login.LoginScreen
import com.example.okoamkenya.ui.auth.registration.RegisterScreen
import com.example.okoamkenya.ui.auth.splash.SplashScreen
import com.example.okoamkenya.ui.auth.verification.EmailVerificationScreen
import com.example.okoamkenya.ui.components.AppSurface
import com.example.okoamkenya.ui.dashboard.DashboardScreen
import com.example.okoamkenya.ui.loans.MyLoansScreen
import com.example.okoamkenya.ui.loans.products.LoanProductsScreen
import com.example.okoamkenya.ui.profile.EditProfileScreen
import com.example.okoamkenya.ui.profile.ProfileScreen
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Horizontal padding applied to both the icon box and the label box, so the gap between icon and
 * label is 8dp, 4dp from each side.
 */
private val TextIconSpacing = 4.dp
/**
 * Fixed height of the whole bar layout; the item and indicator constraints are derived from it.
 */
private val BottomNavHeight = 64.dp

/**
 * The OkoaMkenya home routes
 */
fun NavGraphBuilder.addHomeGraph(
    upPress: () -> Unit,
    modifier: Modifier = Modifier,
    onNavigateToRoute: (String) -> Unit,
    onNavigateToEmailVerification: (String) -> Unit,
    onNavigateToLoanProducts: (NavBackStackEntry) -> Unit,
    onNavigateToMyApplications: (NavBackStackEntry) -> Unit,
    onNavigateToMyLoans: (NavBackStackEntry) -> Unit,
    onNavigateToAdminManageProducts: (NavBackStackEntry) -> Unit,
    onNavigateToAgentDashboard: (NavBackStackEntry) -> Unit,
    onNavigateToReferral: (NavBackStackEntry) -> Unit,
    onNavigateToAgentCommission: (NavBackStackEntry) -> Unit,
    onNavigateToAdminAgent: (NavBackStackEntry) -> Unit,
    onNavigateToAdminCommission: (NavBackStackEntry) -> Unit,
    onNavigateToAgentReviewApplications: (NavBackStackEntry) -> Unit,
    onNavigateToCreateAgent: (NavBackStackEntry) -> Unit,
    onNavigateToAdminApplications: (NavBackStackEntry) -> Unit,
    onNavigateToLoanDetails: (Int, NavBackStackEntry) -> Unit,
    navigateToRoute: (String) -> Unit,
    onNavigateToLoanPayment: (String, NavBackStackEntry) -> Unit,
    onNavigateToForgotPassword: (NavBackStackEntry) -> Unit,
    onNavigateToConsents: (NavBackStackEntry) -> Unit,
    onNavigateToNotificationsRoute: (NavBackStackEntry) -> Unit,
    onNavigateToApplicationDetails: (String, NavBackStackEntry) -> Unit,
    onNavigateToCompleteProfile: (NavBackStackEntry) -> Unit,
    onNavigateToChangePassword: (NavBackStackEntry) -> Unit,
    onNavigateToAbout: (NavBackStackEntry) -> Unit,
    onNavigateToHelp: (NavBackStackEntry) -> Unit,
    onNavigateToSecurity: (NavBackStackEntry) -> Unit,
    onNavigateToDocumentUpload: (String, NavBackStackEntry) -> Unit,
    onNavigateToPaymentHistory: (String, NavBackStackEntry) -> Unit
) {
    // onNavigateToRoute takes a plain route string, so destinations without arguments are reached
    // by passing the HomeSections route directly.
    composable(HomeSections.SPLASH.route) {
        SplashScreen(
            onNavigateToLogin = { onNavigateToRoute(HomeSections.LOGIN.route) },
            onNavigateToDashboard = { onNavigateToRoute(HomeSections.DASHBOARD.route) },
            modifier = modifier
        )
    }
    // The entry is captured as from so that the forgot-password and complete-profile lambdas can
    // receive it; email verification is handed through unchanged because its String signature
    // already matches.
    composable(HomeSections.LOGIN.route) { from ->
        LoginScreen(
            navigateToRegister = { onNavigateToRoute(HomeSections.REGISTER.route) },
            navigateToDashboard = { onNavigateToRoute(HomeSections.DASHBOARD.route) },
            navigateToEmailVerification = onNavigateToEmailVerification,
            navigateToForgotPassword = { onNavigateToForgotPassword(from) },
            navigateToCompleteProfile = { onNavigateToCompleteProfile(from) },
            modifier = modifier
        )
    }
    composable(HomeSections.REGISTER.route) {
        RegisterScreen(
            onNavigateToLogin = { onNavigateToRoute(HomeSections.LOGIN.route) },
            onNavigateToEmailVerification = onNavigateToEmailVerification,
            modifier = modifier
        )
    }
    // The email travels as one path segment after the section route, so callers must append it to
    // EMAIL_VERIFICATION.route with a slash to match this pattern.
    composable(
        route = HomeSections.EMAIL_VERIFICATION.route + "/{email}",
        arguments = listOf(
            navArgument("email") { type = NavType.StringType }
        )
    ) { backStackEntry ->
        val email = backStackEntry.arguments?.getString("email") ?: ""
        // A missing argument becomes an empty string rather than null. Finishing verification and
        // skipping it both lead to the dashboard.
        EmailVerificationScreen(
            email = email,
            onVerificationComplete = { onNavigateToRoute(HomeSections.DASHBOARD.route) },
            onSkip = { onNavigateToRoute(HomeSections.DASHBOARD.route) },
            modifier = modifier
        )
    }
    // Several dashboard callbacks share a target. Consent ignores both of its arguments and
    // payment history ignores its id and opens My Loans, while wallet and settings both open the
    // profile route and loan offers opens consents.
    composable(HomeSections.DASHBOARD.route) { from ->
        DashboardScreen(
            onNavigateToLoanProducts = { onNavigateToLoanProducts(from) },
            onNavigateToMyLoans = { onNavigateToMyLoans(from) },
            onNavigateToMyApplications = { onNavigateToMyApplications(from) },
            onNavigateToApplicationDetails = { appId -> onNavigateToApplicationDetails(appId, from) },
            onNavigateToDocumentUpload = { appId -> onNavigateToDocumentUpload(appId, from) },
            onNavigateToConsent = { _, _ -> onNavigateToConsents(from) },
            onNavigateToPaymentHistory = { _ -> onNavigateToMyLoans(from) },
            onNavigateToEditProfile = { onNavigateToRoute(HomeSections.EDIT_PROFILE.route) },
            onNavigateToNotifications = { onNavigateToNotificationsRoute(from) },
            onNavigateToLogin = { onNavigateToRoute(HomeSections.LOGIN.route) },
            onNavigateToWallet = { onNavigateToRoute(HomeSections.PROFILE.route) },
            onNavigateToSettings = { onNavigateToRoute(HomeSections.PROFILE.route) },
            onNavigateToLoanOffers = { onNavigateToConsents(from) },
            modifier = modifier
        )
    }
    // These two destinations use literal route strings instead of HomeSections entries. Callers
    // must navigate with exactly these strings, and their login callbacks go through
    // navigateToRoute rather than onNavigateToRoute.
    composable("loans/products") { from ->
        LoanProductsScreen(
            onNavigateToProductDetails = { productId ->
                onNavigateToLoanDetails(productId, from)
            },
            onNavigateToMyApplications = { onNavigateToMyApplications(from) },
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) }
        )
    }
    // Choosing a loan here opens its payment history with the loan id, and back navigation is
    // delegated to upPress.
    composable("loans/my-loans") { from ->
        MyLoansScreen(
            onNavigateToLoanDetails = { loanId ->
                onNavigateToPaymentHistory(loanId, from)
            },
            onNavigateBack = upPress,
            onNavigateToLogin = { navigateToRoute(HomeSections.LOGIN.route) },
            onNavigateToLoanPayment = { loanId -> onNavigateToLoanPayment(loanId, from) }
        )
    }
    // Every admin, agent and settings action is forwarded with this entry, while edit profile and
    // sign-out go through plain route strings.
    composable(HomeSections.PROFILE.route) { from ->
        ProfileScreen(
            onNavigateToEditProfile = { onNavigateToRoute(HomeSections.EDIT_PROFILE.route) },
            onSignOut = { onNavigateToRoute(HomeSections.LOGIN.route) },
            onNavigateToManageProducts = { onNavigateToAdminManageProducts(from) },
            onNavigateToAgentDashboard = { onNavigateToAgentDashboard(from) },
            onNavigateToReferral = { onNavigateToReferral(from) },
            onNavigateToAgentCommission = { onNavigateToAgentCommission(from) },
            onNavigateToAgents = { onNavigateToAdminAgent(from) },
            onNavigateToAdminCommission = { onNavigateToAdminCommission(from) },
            onNavigateToAgentReviewApplications = { onNavigateToAgentReviewApplications(from) },
            modifier = modifier,
            onNavigateToCreateAgent = { onNavigateToCreateAgent(from) },
            onNavigateToAdminApplications = { onNavigateToAdminApplications(from) },
            onNavigateToNotifications = { onNavigateToConsents(from) },
            onNavigateToChangePassword = { onNavigateToChangePassword(from) },
            onNavigateToSecurity = { onNavigateToSecurity(from) },
            onNavigateToAbout = { onNavigateToAbout(from) },
            onNavigateToHelp = { onNavigateToHelp(from) }
        )
    }
    // Back from editing calls upPress, so the screen returns to whatever entry opened it.
    composable(
        route = HomeSections.EDIT_PROFILE.route
    ) {
        EditProfileScreen(
            onBackClick = upPress,
            onNavigateToLogin = { onNavigateToRoute(HomeSections.LOGIN.route) }
        )
    }
}

/**
 * A bottom nav bar for the home sections
 */
@Composable
fun OkoaMkenyaBottomBar(
    tabs: Array<HomeSections>,
    currentRoute: String,
    navigateToRoute: (String) -> Unit,
    color: Color = OkoaMkenyaTheme.colors.primary,
    contentColor: Color = OkoaMkenyaTheme.colors.onPrimary
) {
    // Recomputed only when the route or the tab array changes. A route that matches no tab, such
    // as a detail screen, gives index 0, so the first tab is shown as selected rather than none.
    val currentSection = remember(currentRoute, tabs) {
        val index = tabs.indexOfFirst { it.route == currentRoute }
        if (index >= 0) index else 0
    }
    // Only the top corners are rounded so the bar sits flush with the bottom edge.
    val roundedShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    AppSurface(
        shape = roundedShape,
        color = color,
        contentColor = contentColor,
        elevation = 16.dp
    ) {
        // One spring is shared by the slot widths, the indicator and the item content, so all of
        // them settle together.
        val animSpec = SpringSpec<Float>(dampingRatio = 0.8f, stiffness = 800f)
        // navigationBarsPadding keeps the 64dp row above the system navigation bar instead of
        // under it.
        AppBottomNavLayout(
            selectedIndex = currentSection,
            itemCount = tabs.size,
            animSpec = animSpec,
            indicator = { BottomNavIndicatorContent(contentColor) },
            modifier = Modifier.navigationBarsPadding()
        ) {
            BottomNavItemsContent(tabs, currentSection, contentColor, navigateToRoute, animSpec)
        }
    }
}

/**
 * The content slot must emit exactly itemCount children in tab order; the layout appends one
 * indicator child and checks the total while measuring.
 */
@Composable
private fun AppBottomNavLayout(
    selectedIndex: Int,
    itemCount: Int,
    animSpec: AnimationSpec<Float>,
    indicator: @Composable BoxScope.() -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // One Animatable per slot, rebuilt only when itemCount changes. Each starts at its current
    // selection state, so the first frame already shows the selected slot wide without animating.
    val selectionFractions = remember(itemCount) {
        List(itemCount) { index ->
            Animatable(if (index == selectedIndex) 1f else 0f)
        }
    }
    // The loop runs a fixed itemCount times, so each LaunchedEffect keeps its position in
    // composition. Only slots whose target flips, the old and new selection, restart their
    // animation.
    selectionFractions.forEachIndexed { index, selectionFraction ->
        val target = if (index == selectedIndex) 1f else 0f
        LaunchedEffect(target, animSpec) {
            selectionFraction.animateTo(target, animSpec)
        }
    }

    // The indicator position is a fractional slot index that always starts at 0f. If the bar first
    // appears with tab 2 selected, it therefore slides from the first slot on entry.
    val indicatorIndex = remember { Animatable(0f) }
    val targetIndicatorIndex = selectedIndex.toFloat()
    // Keyed only on the target index, so a changed animSpec takes effect at the next selection
    // change.
    LaunchedEffect(targetIndicatorIndex) {
        indicatorIndex.animateTo(targetIndicatorIndex, animSpec)
    }

    // Items come first and the indicator box last, tagged "indicator" so the measure policy can
    // find it by layoutId.
    Layout(
        content = {
            content()
            Box(
                modifier = Modifier.layoutId("indicator"),
                contentAlignment = Alignment.TopStart
            ) {
                indicator()
            }
        },
        modifier = modifier.height(BottomNavHeight),
        measurePolicy = remember(itemCount, selectionFractions, indicatorIndex) {
            // Animatable values are read inside the measure block, so each animation frame
            // triggers a new measure and placement without recomposing the content.
            MeasurePolicy { measurables, constraints ->
                check(itemCount == measurables.size - 1)
                // The width is split into itemCount + 1 units and the selected slot takes two.
                // With maxWidth 1080 and 4 items, a unit is 216 px and the selected slot 432 px,
                // so 3 × 216 + 432 fills 1080 exactly; integer division leaves any remainder
                // unused.
                val unselectedWidth = constraints.maxWidth / (itemCount + 1)
                val selectedWidth = 2 * unselectedWidth

                // first throws if the indicator child is missing. Items are then separated from it
                // by identity, so their order still follows the tab order.
                val indicatorMeasurable = measurables.first { it.layoutId == "indicator" }
                val itemMeasurables = measurables.filter { it != indicatorMeasurable }
                // Each slot's width interpolates between one and two units by its selection
                // fraction. With a unit of 216 px, a fraction of 0.5 measures the slot at 324 px.
                val itemPlaceables = itemMeasurables.mapIndexed { index, measurable ->
                    val width = lerp(
                        unselectedWidth,
                        selectedWidth,
                        selectionFractions[index].value
                    )
                    measurable.measure(
                        constraints.copy(
                            minWidth = width,
                            maxWidth = width
                        )
                    )
                }
                // The indicator is always measured at the full selected width, whatever the slot
                // widths are mid-animation.
                val indicatorPlaceable =
                    indicatorMeasurable.measure(
                        constraints.copy(
                            minWidth = selectedWidth,
                            maxWidth = selectedWidth
                        )
                    )

                // The height is the tallest item's height, or 0 when there are no items.
                layout(
                    width = constraints.maxWidth,
                    height = itemPlaceables.maxByOrNull { it.height }?.height ?: 0
                ) {
                    // Place the indicator first
                    val indicatorLeft = indicatorIndex.value * unselectedWidth
                    // Placed before the items, so it is drawn beneath them. Its left edge is index
                    // × unit: at index 2 with a 216 px unit it sits at 432 px, the start of slot 2
                    // once the two slots before it are at single width.
                    indicatorPlaceable.placeRelative(indicatorLeft.toInt(), 0)

                    // Place the items next
                    var left = 0
                    // Slots are packed left to right with no gaps; placeRelative mirrors the row
                    // in right-to-left layouts.
                    itemPlaceables.forEach { placeable ->
                        placeable.placeRelative(left, 0)
                        left += placeable.width
                    }
                }
            }
        }
    )
}

/**
 * Makes the whole box selectable, which gives it click handling and selected-state semantics. It
 * animates a 0-to-1 progress from the selected flag using the shared spring and hands that
 * progress to the item layout.
 */
@Composable
fun AppBottomNavigationItem(
    icon: @Composable BoxScope.() -> Unit,
    text: @Composable BoxScope.() -> Unit,
    selected: Boolean,
    onSelected: () -> Unit,
    animSpec: AnimationSpec<Float>,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.selectable(
            selected = selected,
            onClick = onSelected
        ),
        contentAlignment = Alignment.Center
    ) {
        // The label names this animation in Compose tooling; it does not affect behaviour.
        val animationProgress by animateFloatAsState(
            targetValue = if (selected) 1f else 0f,
            animationSpec = animSpec,
            label = "progress"
        )

        AppBottomNavItemLayout(
            icon = icon,
            text = text,
            animationProgress = animationProgress
        )
    }
}

/**
 * Lays out an icon and a label whose visibility, scale and horizontal share all follow
 * animationProgress.
 */
@Composable
private fun AppBottomNavItemLayout(
    icon: @Composable BoxScope.() -> Unit,
    text: @Composable BoxScope.() -> Unit,
    animationProgress: Float
) {
    // The label's alpha and scale are applied in a graphics layer, which changes only drawing. Its
    // measured size stays full, and placeTextAndIcon handles the horizontal reveal separately.
    Layout(
        content = {
            Box(
                modifier = Modifier
                    .layoutId("icon")
                    .padding(horizontal = TextIconSpacing),
                content = { icon() }
            )
            val scale = lerp(0.7f, 1f, animationProgress)
            Box(
                modifier = Modifier
                    .layoutId("text")
                    .padding(horizontal = TextIconSpacing)
                    .graphicsLayer {
                        alpha = animationProgress
                        scaleX = scale
                        scaleY = scale
                        // The origin is the label's left edge at mid-height, so the shrunken label
                        // stays attached to the icon and grows out to the right.
                        transformOrigin = BottomNavLabelTransformOrigin
                    },
                content = { text() }
            )
        },
        measurePolicy = remember(animationProgress) {
            // Remembered per progress value, so a new policy is created on every animation frame.
            // Both children are measured against the slot's full constraints.
            MeasurePolicy { measurables, constraints ->
                val iconPlaceable = measurables.first { it.layoutId == "icon" }
                    .measure(constraints)
                val textPlaceable = measurables.first { it.layoutId == "text" }
                    .measure(constraints)

                placeTextAndIcon(
                    textPlaceable,
                    iconPlaceable,
                    constraints.maxWidth,
                    constraints.maxHeight,
                    animationProgress
                )
            }
        }
    )
}

/**
 * Centres the icon plus the visible fraction of the label horizontally. The icon and label are
 * each centred vertically on their own heights.
 */
private fun MeasureScope.placeTextAndIcon(
    textPlaceable: Placeable,
    iconPlaceable: Placeable,
    width: Int,
    height: Int,
    animationProgress: Float
): MeasureResult {
    val iconY = (height - iconPlaceable.height) / 2
    val textY = (height - textPlaceable.height) / 2

    // Only a progress-sized share of the label's width counts toward centring. With width 432,
    // icon 72, label 120 and progress 0.5, textWidth is 60, iconX is (432 − 60 − 72) / 2 = 150 and
    // textX is 222. At progress 0 the icon sits at 180, exactly centred.
    val textWidth = textPlaceable.width * animationProgress
    val iconX = (width - textWidth - iconPlaceable.width) / 2
    val textX = iconX + iconPlaceable.width

    return layout(width, height) {
        iconPlaceable.placeRelative(iconX.toInt(), iconY)
        // At exactly zero progress the label is not placed at all, so an unselected item shows
        // only its icon.
        if (animationProgress != 0f) {
            textPlaceable.placeRelative(textX.toInt(), textY)
        }
    }
}

/**
 * A 50 percent corner radius turns any rectangle into a pill.
 */
internal val BottomNavIndicatorShape = RoundedCornerShape(50)
/**
 * Insets the indicator inside its double-width slot so it hugs the icon and label instead of
 * filling the slot edge to edge.
 */
internal val BottomNavigationItemPadding = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)

/**
 * Fills whatever box the bar gives it, minus the item padding, with a faint vertical gradient and
 * a stronger gradient border, both in the same pill shape.
 */
@Composable
internal fun AppBottomNavIndicator(
    strokeWidth: Dp = 2.dp,
    color: Color = OkoaMkenyaTheme.colors.iconInteractive,
    shape: Shape = BottomNavIndicatorShape
) {
    Spacer(
        modifier = Modifier
            .fillMaxSize()
            .then(BottomNavigationItemPadding)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        color.copy(alpha = 0.15f),
                        color.copy(alpha = 0.08f)
                    )
                ),
                shape = shape
            )
            .border(
                width = strokeWidth,
                brush = Brush.verticalGradient(
                    colors = listOf(
                        color.copy(alpha = 0.4f),
                        color.copy(alpha = 0.2f)
                    )
                ),
                shape = shape
            )
    )
}

/**
 * Pivot at the label's left edge, halfway down, used for its scale animation.
 */
private val BottomNavLabelTransformOrigin = TransformOrigin(0f, 0.5f)

@Preview
@Composable
private fun AppBottomNavPreview() {
    OkoaMkenyaTheme {
    }
}
