/*
 * Bundles the snackbar host state and the drawer state into one value a scaffold can share; the
 * composable builds it from states it remembers.
 */
package unnamed

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

data class AppScaffoldState(
    val snackbarHostState: SnackbarHostState,
    val drawerState: DrawerState
)

/**
 * Remembered, so the snackbar host and the (closed) drawer keep their state across recompositions.
 */
@Composable
fun rememberAppScaffoldState(): AppScaffoldState {
    val snackbarHostState = remember { SnackbarHostState() }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    /**
     * Keyed on both states, so the wrapper is rebuilt only when either state object changes.
     */
    return remember(snackbarHostState, drawerState) { AppScaffoldState(snackbarHostState, drawerState) }
}
