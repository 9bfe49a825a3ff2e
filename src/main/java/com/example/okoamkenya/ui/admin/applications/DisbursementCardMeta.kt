/*
 * Pairs a disbursement card variant with the title and icon shown for it.
 */
package com.example.okoamkenya.ui.admin.applications

import androidx.compose.ui.graphics.vector.ImageVector

data class DisbursementCardMeta(
    val variant: DisbursementCardVariant,
    val title: String,
    val icon: ImageVector
)
