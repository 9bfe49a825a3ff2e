/*
 * Defines the app's navigation destinations. Each one pairs a title string resource, an outlined
 * icon and a route string. The companion list exposes only the entries flagged for the bottom bar,
 * in declaration order.
 */
package com.example.okoamkenya.ui.home

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.Person
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.okoamkenya.R

/**
 * showInBottomBar defaults to false, so an entry shows in the bottom bar only when it passes true.
 */
enum class HomeSections(
    @StringRes val title: Int,
    val icon: ImageVector,
    val route: String,
    val showInBottomBar: Boolean = false
) {
    SPLASH(R.string.home_splash, Icons.Outlined.MailOutline, "home/splash"),
    LOGIN(R.string.home_login, Icons.Outlined.Lock, "home/login"),
    REGISTER(R.string.home_register, Icons.Outlined.Person, "home/register"),
    EMAIL_VERIFICATION(R.string.email_verification, Icons.Outlined.MailOutline, "home/email-verification"),
    /**
     * Dashboard, Loans and Profile are the only flagged entries, so the bottom bar lists them in
     * this order.
     */
    DASHBOARD(R.string.home_dashboard, Icons.Outlined.Home, "home/dashboard", showInBottomBar = true),
    LOANS(R.string.home_loans, Icons.Outlined.AccountBalance, "loans/my-loans", showInBottomBar = true),
    PRODUCTS(R.string.home_products, Icons.Outlined.GridView, "loans/products"),
    PROFILE(R.string.home_profile, Icons.Outlined.Person, "home/profile", showInBottomBar = true),
    EDIT_PROFILE(R.string.edit_profile, Icons.Outlined.Edit, "profile/edit"),
    ;

    companion object {
        /**
         * As a getter, it reruns the filter and builds a new list on every access.
         */
        val bottomBarSections: List<HomeSections>
            get() = entries.filter { it.showInBottomBar }
    }
}
