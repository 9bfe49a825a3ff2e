package com.example.okoamkenya.ui.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Indicator drawn for the selected bottom bar item
@Composable
internal fun BoxScope.BottomNavIndicatorContent(contentColor: Color) {
  // Uses the full contentColor, the same tint a selected item gets.
  AppBottomNavIndicator(color = contentColor)
}
