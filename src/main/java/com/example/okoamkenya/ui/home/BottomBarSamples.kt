/*
 * Keeps a composable lambda in a companion object, so it can be used without an instance, that
 * draws OkoaMkenyaBottomBar with every bottom bar section and a fixed route string.
 */
package com.example.okoamkenya.ui.home

import androidx.compose.runtime.Composable

internal class BottomBarSamples {
  /**
   * navigateToRoute is a no-op, so tapping these items does nothing.
   */
  companion object {
    // Bottom bar with all bottom bar sections and the dashboard selected
    val dashboardSelected: @Composable () -> Unit = {
      OkoaMkenyaBottomBar(
        HomeSections.bottomBarSections.toTypedArray(),
        "home/dashboard",
        navigateToRoute = {}
      )
    }
  }
}
