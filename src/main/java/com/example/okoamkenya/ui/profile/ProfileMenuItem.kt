package com.example.okoamkenya.ui.profile

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One row of a ProfileMenuSection: the title is the visible label, and onClick runs when the row is
 * tapped.
 */
data class ProfileMenuItem(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val onClick: () -> Unit
)
