/*
 * Draws one bottom-bar item for each tab and hands each one an icon, a label, its selected flag, a
 * click callback, the spring spec and clipped padding. Only the tab whose index equals
 * currentSectionIndex counts as selected. That tab animates to the full content color with a bold
 * label, while the others fade to 65% alpha with medium weight.
 */
package com.example.okoamkenya.ui.home

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.ConfigurationCompat
import java.util.Locale

// Items of the bottom bar; unselected items use a faded content color
@Composable
internal fun BottomNavItemsContent(
  tabs: Array<HomeSections>,
  currentSectionIndex: Int,
  contentColor: Color,
  navigateToRoute: (String) -> Unit,
  springSpec: SpringSpec<Float>,
) {
  val configuration = LocalConfiguration.current
  // Labels are uppercased with the first locale of the current configuration, falling back to the
  // JVM default when that lookup returns null.
  val currentLocale: Locale = ConfigurationCompat.getLocales(configuration).get(0) ?: Locale.getDefault()
  tabs.forEachIndexed { index, section ->
    val selected: Boolean = index == currentSectionIndex
    // Each item keeps its own animated tint, so a selection change fades the old and new items
    // over 300 ms instead of switching at once.
    val tint: Color by animateColorAsState(
      if (selected) {
        contentColor
      } else {
        // The unselected color keeps the same hue at 0.65 alpha, so opaque white becomes 65%
        // opaque white.
        contentColor.copy(alpha = 0.65F)
      },
      tween(300, easing = FastOutSlowInEasing),
      label = "tint"
    )
    // The same uppercased text serves as both the visible label and the icon's content
    // description.
    val labelText: String = stringResource(section.title).uppercase(currentLocale)
    // Arguments are positional: icon, label, selected flag, a click handler that passes the tab's
    // route to navigateToRoute, the spring spec, and padding clipped to the indicator shape.
    AppBottomNavigationItem(
      {
        Icon(section.icon, labelText, Modifier.size(26.dp), tint)
      },
      {
        Text(
          labelText,
          color = tint,
          maxLines = 1,
          style = MaterialTheme.typography.labelSmall.copy(
            fontSize = 12.sp,
            fontWeight = if (selected) {
              FontWeight.Bold
            } else {
              FontWeight.Medium
            },
            letterSpacing = 0.5.sp
          )
        )
      },
      selected,
      { navigateToRoute(section.route) },
      springSpec,
      BottomNavigationItemPadding.clip(BottomNavIndicatorShape)
    )
  }
}
