package com.example.okoamkenya.ui.home

import androidx.compose.runtime.Composable

internal class ComposableSingletonsHomeKt {
  /**
   * navigateToRoute is a no-op, so tapping these items does nothing.
   */
  companion object {
    // Bottom bar with all bottom bar sections and the dashboard selected
    val lambda1: @Composable () -> Unit = {
      OkoaMkenyaBottomBar(
        HomeSections.bottomBarSections.toTypedArray(),
        "home/dashboard",
        navigateToRoute = {}
      )
    }
  }
}
