package unnamed

import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState

/**
 * Groups snackbar and drawer state so one holder can be passed down.
 */
data class AppScaffoldState(
    val snackbarHostState: SnackbarHostState,
    val drawerState: DrawerState
)
