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
import androidx.navigation.compose.rememberNavController
import com.example.okoamkenya.model.SnackbarManager
import kotlinx.coroutines.CoroutineScope
import unnamed.AppScaffoldState
import unnamed.rememberAppScaffoldState

/**
 * Keyed on all five inputs, so a new AppState is built whenever any of them changes, such as fresh
 * resources after a configuration change.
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

//Reading Navigation Events
internal fun NavBackStackEntry.lifecycleIsResumed() =
    this.lifecycle.currentState == Lifecycle.State.RESUMED

@Composable
private fun resources(): Resources {
    // Read the configuration so that a configuration change recomposes with fresh resources
    LocalConfiguration.current
    return LocalContext.current.resources
}

/**
 * Null when startDestinationId matches no node in this graph.
 */
private val NavGraph.startDestination: NavDestination?
    get() = findNode(startDestinationId)

/**
 * Follows nested graphs down to the first destination that is not itself a graph.
 */
internal fun NavDestination.findStartDestination(): NavDestination {
    var startDestination = this
    while (startDestination is NavGraph) {
        // Throws if a nested graph has no matching start node; the loop ends at the first
        // destination that is not a graph.
        startDestination = startDestination.startDestination!!
    }
    return startDestination
}
