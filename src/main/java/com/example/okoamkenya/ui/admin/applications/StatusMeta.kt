/*
 * Pairs a status label with the colour used to display it.
 */
package com.example.okoamkenya.ui.admin.applications

import androidx.compose.ui.graphics.Color

data class StatusMeta(val label: String, val color: Color)
