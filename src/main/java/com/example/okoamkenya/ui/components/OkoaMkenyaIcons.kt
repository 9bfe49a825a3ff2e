/*
 * Small wrappers that let screens ask for icons by app-level name, always passing a description
 * and a tint, each drawing one Material Icon.
 */
package com.example.okoamkenya.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's named icons, each a material icon drawn with the given tint. */
object OkoaMkenyaIcons {
    /**
     * A null contentDescription marks the icon as decorative to accessibility services.
     */
    @Composable
    fun Close(contentDescription: String?, tint: Color) =
        Icon(Icons.Default.Close, contentDescription = contentDescription, tint = tint)

    /**
     * OpenInNew comes from the auto-mirrored set, so it flips in right-to-left layouts; Close and
     * Share use the default set.
     */
    @Composable
    fun OpenExternal(contentDescription: String?, tint: Color) =
        Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = contentDescription, tint = tint)

    @Composable
    fun Share(contentDescription: String?, tint: Color) =
        Icon(Icons.Default.Share, contentDescription = contentDescription, tint = tint)
}
