/*
 * Wraps Material 3 Scaffold so every app screen shares one snackbar style. Screens own the host
 * state and pass in their top bar, optional bottom bar and background color. They receive the
 * scaffold's inner padding in content.
 */
package unnamed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.okoamkenya.ui.components.AppSnackbar

/**
 * Material 3 Scaffold whose snackbars come from snackbarHostState, drawn as AppSnackbar. There is
 * no drawer: drawerState is accepted from callers that hold one but not read.
 */
@Composable
fun AppScaffold(
    snackbarHostState: SnackbarHostState,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    drawerState: DrawerState? = null,
    containerColor: Color = MaterialTheme.colorScheme.background,
    content: @Composable (PaddingValues) -> Unit
) {
    Scaffold(
        topBar = topBar,
        bottomBar = bottomBar,
        snackbarHost = { SnackbarHost(snackbarHostState) { AppSnackbar(it) } },
        containerColor = containerColor,
        content = content
    )
}
