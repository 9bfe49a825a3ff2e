/*
 * Builds the full-screen body of an admin document viewer as one vertical stack: an app bar, a
 * scrolling middle section, and an action bar pinned at the bottom. The middle section picks an
 * image or PDF preview from the document's MIME type, then always shows the verification card and
 * the details panel. The function keeps no state of its own. The zoom/pan values and the
 * loading/error flags belong to the caller and are handed straight to DocumentImage, and the same
 * signedUrl and context go to the preview and the footer.
 */
package com.example.okoamkenya.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.ui.admin.applications.MergedDocumentRecord
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Because the MutableState holders come from the caller, their values survive recomposition here,
 * and DocumentImage reads and writes the same objects. signedUrl may be null and is passed on
 * unchanged to the image, PDF and footer children.
 */
@Composable
fun AdminDocumentViewerDialogContent(
    onDismiss: () -> Unit,
    document: MergedDocumentRecord,
    imageScale: MutableState<Float>,
    imageOffsetX: MutableState<Float>,
    imageOffsetY: MutableState<Float>,
    signedUrl: String?,
    isImageLoading: MutableState<Boolean>,
    hasImageError: MutableState<Boolean>,
    context: Context
) {
    // The middle column takes weight(1f), so it gets whatever height the bars leave over. The top
    // bar and footer keep their natural height, which holds the footer at the bottom edge.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── App bar ─────────────────────────────────────────────────────────
        Surface(
            color = OkoaMkenyaTheme.colors.surface,
            shadowElevation = 2.dp
        ) {
            // The dismiss callback is only wired into the top bar, so closing the viewer is driven
            // from there.
            DocumentTopBar(onDismiss = onDismiss, document = document)
        }

        // ── Scrollable body ─────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // This `when` has no else branch, so other MIME types get no preview. The matching is
            // case-sensitive, so "image/png" shows an image, while "application/PDF" or
            // "application/pdf; x=y" fall through to just the card and details.
            when {
                // Image document.
                document.mimeType.startsWith("image/") -> {
                    // The parent scrolls vertically, which leaves its height unbounded. heightIn
                    // clamps the image frame to between 200 and 420 dp so it cannot grow without
                    // limit.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 200.dp, max = 420.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = OkoaMkenyaTheme.colors.surface,
                        border = BorderStroke(
                            width = 1.dp,
                            color = OkoaMkenyaTheme.colors.divider
                        ),
                        shadowElevation = 2.dp
                    ) {
                        // Only the image path gets the shared scale, offset, loading and error
                        // states.
                        DocumentImage(
                            imageScale = imageScale,
                            imageOffsetX = imageOffsetX,
                            imageOffsetY = imageOffsetY,
                            document = document,
                            signedUrl = signedUrl,
                            isImageLoading = isImageLoading,
                            hasImageError = hasImageError
                        )
                    }
                }

                // PDF document.
                document.mimeType == "application/pdf" -> {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = OkoaMkenyaTheme.colors.surface,
                        border = BorderStroke(
                            width = 1.dp,
                            color = OkoaMkenyaTheme.colors.divider
                        ),
                        shadowElevation = 2.dp
                    ) {
                        // The PDF frame has no height bound, so DocumentPdf's own content sets its
                        // height.
                        DocumentPdf(
                            document = document,
                            context = context,
                            signedUrl = signedUrl
                        )
                    }
                }
            }

            // Verification status.
            DocumentVerificationCard(document = document)

            // Document metadata panel.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = OkoaMkenyaTheme.colors.surface,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = BorderStroke(1.dp, OkoaMkenyaTheme.colors.divider)
            ) {
                // The details panel uses zero elevation and a 12 dp radius, so it looks flatter
                // than the 16 dp preview card.
                DocumentDetails(document = document)
            }
        }

        // ── Pinned action bar ───────────────────────────────────────────────
        Surface(
            color = OkoaMkenyaTheme.colors.surface,
            shadowElevation = 8.dp
        ) {
            // The footer sits outside the scroll column and so stays visible. Its 8 dp shadow sets
            // it apart from the content scrolling beneath it.
            DocumentFooter(
                document = document,
                signedUrl = signedUrl,
                context = context
            )
        }
    }
}
