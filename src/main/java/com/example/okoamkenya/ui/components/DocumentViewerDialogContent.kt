/*
 * Builds the body of a document viewer dialog: a header with the document's type and file name and
 * a close button, a scrollable preview and details area, and two buttons that hand the signed URL
 * to other apps. The caller owns the loading and error flags and passes them in as MutableState.
 * The image loader's callbacks write to those flags, and each change recomposes this content so
 * the spinner or error overlay appears over the image. The same signed URL feeds the preview, the
 * external viewer intent and the share intent.
 */
package com.example.okoamkenya.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.DocumentRecord

/**
 * Main content for the document viewer dialog.
 * Shows document details, preview, and actions.
 *
 * Parameters:
 * - document: The document to display
 * - signedUrl: Signed URL for accessing the document
 * - onDismiss: Callback to close the dialog
 * - isImageLoading: Flag for image loading state
 * - hasImageError: Flag for image load error
 * - context: Android context for intent actions
 */
@Composable
fun DocumentViewerDialogContent(
    document: DocumentRecord,
    signedUrl: String,
    onDismiss: () -> Unit,
    isImageLoading: MutableState<Boolean>,
    hasImageError: MutableState<Boolean>,
    context: Context
) {
    // The outer column fills the dialog. The middle section is weighted, so it takes whatever
    // height is left after the header and the button row. This keeps the buttons at the bottom
    // while the preview scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        // Header with type and close button
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weight lets the title column take all the width the close button does not need.
            // A long type or file name then cannot push the button out of the row.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // Underscores become spaces and letter case is kept, so a type such as
                // "birth_certificate" shows as "birth certificate".
                Text(
                    text = document.type.replace("_", " "),
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.Bold
                    )
                )
                // File names are held to a single line so the header keeps a fixed height.
                Text(
                    text = document.fileName,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = OkoaMkenyaTheme.colors.textSecondary
                    )
                )
            }

            // Tapping close calls the caller's onDismiss directly. Closing the dialog is left to
            // the caller.
            IconButton(onClick = onDismiss) {
                OkoaMkenyaIcons.Close(
                    contentDescription = "Close document viewer",
                    tint = OkoaMkenyaTheme.colors.textSecondary
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        Divider()

        Spacer(modifier = Modifier.height(16.dp))

        // Content Area (Image or PDF Preview)
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            // The when has no else branch. A MIME type that is neither an image type nor exactly
            // "application/pdf" gets no preview, and only the details card below is shown.
            when {
                // The prefix test accepts any image subtype, for example "image/png" or
                // "image/jpeg".
                document.mimeType.startsWith("image/") -> {
                    // The box caps the preview at 400dp tall and clips it to rounded corners.
                    // Centre alignment places the spinner and error overlay over the middle of the
                    // image.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 400.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The loader fetches the signed URL and reports progress through the three
                        // callbacks. onLoading also clears the error flag, so a new load does not
                        // keep showing an old failure. Because the flags live in the caller's
                        // state, they keep their values across recompositions of this content.
                        AsyncImage(
                            model = signedUrl,
                            contentDescription = document.type,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize(),
                            placeholder = painterResource(id = com.example.okoamkenya.R.drawable.ic_placeholder),
                            error = painterResource(id = com.example.okoamkenya.R.drawable.ic_broken_image),
                            onLoading = {
                                isImageLoading.value = true
                                hasImageError.value = false
                            },
                            onSuccess = {
                                isImageLoading.value = false
                                hasImageError.value = false
                            },
                            onError = {
                                isImageLoading.value = false
                                hasImageError.value = true
                            }
                        )

                        // Box draws later children on top, so the spinner sits over the
                        // placeholder image while the load is in progress.
                        if (isImageLoading.value) {
                            CircularProgressIndicator(
                                color = OkoaMkenyaTheme.colors.primary,
                                modifier = Modifier.size(48.dp),
                                strokeWidth = 4.dp
                            )
                        }

                        // On failure the loader already shows the broken-image drawable. This
                        // column adds an icon and a message over it, driven by the flag set in
                        // onError.
                        if (hasImageError.value) {
                            Column(
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    imageVector = Icons.Default.ErrorOutline,
                                    contentDescription = null,
                                    modifier = Modifier.size(48.dp),
                                    tint = OkoaMkenyaTheme.colors.error
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = "Failed to load image",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = OkoaMkenyaTheme.colors.error
                                )
                            }
                        }
                    }
                }
                // The PDF branch matches only this exact MIME string, so a type with extra
                // parameters or different letter case does not reach it.
                document.mimeType == "application/pdf" -> {
                    // The card gives the PDF preview a fixed 200dp height, unlike the image
                    // branch, which can grow up to 400dp.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // The PDF preview receives the document record, not the signed URL, and
                        // fills the card.
                        PdfPreviewContent(
                            document = document,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }

            // Space between the preview and the details card. Because it is outside the when, it
            // also appears when no preview is shown.
            Spacer(modifier = Modifier.height(16.dp))

            // Document Details Card
            VerificationStatusCard(document = document)
        }

        // This spacer is outside the scrolling column, so the gap above the buttons stays fixed.
        Spacer(modifier = Modifier.height(16.dp))

        // Action Buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // ACTION_VIEW carries the parsed signed URL as its data. The system then chooses an
            // app based on the URI. The context passed in is the one used to start that activity.
            Button(
                onClick = {
                    // Open in external viewer
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(signedUrl))
                    context.startActivity(intent)
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = OkoaMkenyaTheme.colors.primary
                )
            ) {
                // The icon and label sit side by side inside the button's row content, with the
                // 8dp spacer between them.
                OkoaMkenyaIcons.OpenExternal(
                    contentDescription = "Open in external viewer",
                    tint = OkoaMkenyaTheme.colors.white
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The label comes from a string resource. The share title and the overlay text are
                // hard-coded instead.
                Text(stringResource(id = com.example.okoamkenya.R.string.open_external))
            }

            // The share sends the link as text, so the chooser offers apps that take text.
            OutlinedButton(
                onClick = {
                    // Share the signed link through the system chooser
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, signedUrl)
                    context.startActivity(Intent.createChooser(intent, "Share Document"))
                },
                modifier = Modifier.weight(1f)
            ) {
                // The share icon uses the primary colour to match the outlined button style. The
                // filled button's icon uses white instead.
                OkoaMkenyaIcons.Share(
                    contentDescription = "Share document",
                    tint = OkoaMkenyaTheme.colors.primary
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Equal weights on both buttons split the row width evenly, with the 12dp gap from
                // spacedBy between them.
                Text(stringResource(id = com.example.okoamkenya.R.string.share))
            }
        }
    }
}
