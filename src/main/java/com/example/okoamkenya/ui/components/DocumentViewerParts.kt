/*
 * Supplies the building blocks of the document viewer dialogs for two record shapes:
 * DocumentRecord, whose fileSize is converted with toLong, and MergedDocumentRecord. Both share
 * private helpers for the PDF summary, the verification card, label-value rows and size
 * formatting, so the two dialogs look the same. Zoom, pan and load flags live in MutableState
 * objects owned by the caller, which DocumentImage reads and writes in place. Opening and sharing
 * appear only once the caller has a signed link.
 */
package com.example.okoamkenya.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.okoamkenya.model.loans.VerificationStatus
import com.example.okoamkenya.ui.admin.applications.MergedDocumentRecord
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme
import unnamed.DocumentRecord

/** The pieces of the document viewer dialogs (DocumentViewerDialogContent, AdminDocumentViewerDialogContent). */

@Composable
fun PdfPreviewContent(document: DocumentRecord, modifier: Modifier = Modifier) =
    PdfSummary(document.fileName, document.fileSize.toLong(), modifier.padding(16.dp))

/**
 * Card for a DocumentRecord: the upload time and formatted size are passed as extra rows, which
 * are printed after the verifier rows.
 */
@Composable
fun VerificationStatusCard(document: DocumentRecord) = VerificationCard(
    document.verificationStatus, document.verificationNotes, document.verifiedAt, document.verifiedBy,
    listOf("Uploaded" to document.uploadedAt, "Size" to formatFileSize(document.fileSize.toLong()))
)

@Composable
fun DocumentTopBar(onDismiss: () -> Unit, document: MergedDocumentRecord) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the close button does not use, which
        // pushes the button to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            // Underscores in the type become spaces, e.g. ID_FRONT shows as ID FRONT.
            Text(
                text = document.type.replace("_", " "),
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )
            Text(
                text = document.sourceLabel,
                style = MaterialTheme.typography.bodySmall,
                color = OkoaMkenyaTheme.colors.textSecondary
            )
        }
        IconButton(onClick = onDismiss) {
            OkoaMkenyaIcons.Close(contentDescription = "Close document viewer", tint = OkoaMkenyaTheme.colors.textSecondary)
        }
    }
}

/** The image, zoomed and panned by the caller's states, with the loading and error overlays. */
@Composable
fun DocumentImage(
    imageScale: MutableState<Float>,
    imageOffsetX: MutableState<Float>,
    imageOffsetY: MutableState<Float>,
    document: MergedDocumentRecord,
    signedUrl: String?,
    isImageLoading: MutableState<Boolean>,
    hasImageError: MutableState<Boolean>
) {
    // The gesture handler sits on the Box and writes the caller's states; the image only reads
    // them through its graphicsLayer.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Each event multiplies the scale by the pinch factor and clamps it to 1..5, e.g.
                // 4 times 1.5 gives 6, which is held at 5, while pinching out below 1 stays at 1.
                // Rotation and centroid are ignored.
                detectTransformGestures { _, pan, zoom, _ ->
                    imageScale.value = (imageScale.value * zoom).coerceIn(1f, 5f)
                    // Pan offsets are added in pixels and keep accumulating across gestures,
                    // whatever the current scale.
                    imageOffsetX.value += pan.x
                    imageOffsetY.value += pan.y
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The signed link is preferred, and the stored fileUrl is used only when it is null. Scale
        // and offsets are applied by graphicsLayer at draw time, so the layout still fills the
        // box.
        AsyncImage(
            model = signedUrl ?: document.fileUrl,
            contentDescription = document.type,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize().graphicsLayer(
                scaleX = imageScale.value,
                scaleY = imageScale.value,
                translationX = imageOffsetX.value,
                translationY = imageOffsetY.value
            ),
            onLoading = { isImageLoading.value = true; hasImageError.value = false },
            onSuccess = { isImageLoading.value = false; hasImageError.value = false },
            onError = { isImageLoading.value = false; hasImageError.value = true }
        )
        // The load callbacks keep the two flags exclusive, so at most one of the spinner or the
        // failure text is drawn, centred over the image.
        if (isImageLoading.value) CircularProgressIndicator(color = OkoaMkenyaTheme.colors.primary)
        if (hasImageError.value) Text("Failed to load image", color = OkoaMkenyaTheme.colors.error)
    }
}

/**
 * PDF body: a summary row, plus an Open PDF button that exists only while a signed link is known.
 */
@Composable
fun DocumentPdf(document: MergedDocumentRecord, context: Context, signedUrl: String?) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PdfSummary(document.fileName, document.fileSize, Modifier.fillMaxWidth())
        if (signedUrl != null) {
            // The link is handed to the system as an ACTION_VIEW intent, so another app on the
            // device displays the PDF.
            Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(signedUrl))) }) {
                Text("Open PDF")
            }
        }
    }
}

/**
 * No extra rows are passed here, since the size, upload time and file details appear in
 * DocumentDetails.
 */
@Composable
fun DocumentVerificationCard(document: MergedDocumentRecord) = VerificationCard(
    document.verificationStatus, document.verificationNotes, document.verifiedAt, document.verifiedBy, emptyList()
)

@Composable
fun DocumentDetails(document: MergedDocumentRecord) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Details", style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
        DetailRow("File", document.fileName)
        DetailRow("Type", document.mimeType)
        DetailRow("Size", formatFileSize(document.fileSize))
        DetailRow("Uploaded", document.uploadedAt)
        DetailRow("Source", document.sourceLabel)
    }
}

/** Share and open, through [AdminDocumentViewerDialogActions], once there is a signed link. */
@Composable
fun DocumentFooter(document: MergedDocumentRecord, signedUrl: String?, context: Context) {
    // Without a signed link neither share nor open is offered, only a note.
    if (signedUrl != null) {
        // AdminDocumentViewerDialogActions returns a composable function, which the trailing ()
        // invokes within this composition.
        AdminDocumentViewerDialogActions(document, signedUrl, context)()
    } else {
        Text(
            "Document link unavailable",
            modifier = Modifier.padding(16.dp),
            color = OkoaMkenyaTheme.colors.textSecondary
        )
    }
}

/**
 * Shared PDF row for both record types; the file name wraps to at most two lines.
 */
@Composable
private fun PdfSummary(fileName: String, fileSize: Long, modifier: Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Default.PictureAsPdf, contentDescription = null,
            modifier = Modifier.size(48.dp), tint = OkoaMkenyaTheme.colors.error
        )
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(fileName, style = MaterialTheme.typography.bodyLarge, maxLines = 2)
            Text("PDF document · ${formatFileSize(fileSize)}", color = OkoaMkenyaTheme.colors.textSecondary)
        }
    }
}

/**
 * Colours the title by status and adds a row only for each non-null note, verification time or
 * verifier, then the extra rows in list order.
 */
@Composable
private fun VerificationCard(
    status: VerificationStatus,
    notes: String?,
    verifiedAt: String?,
    verifiedBy: String?,
    extra: List<Pair<String, String>>
) {
    // The when has no else branch, so a new VerificationStatus value fails compilation until it is
    // given a colour here.
    val color = when (status) {
        VerificationStatus.VERIFIED -> OkoaMkenyaTheme.colors.success
        VerificationStatus.FAILED -> OkoaMkenyaTheme.colors.error
        VerificationStatus.PENDING -> OkoaMkenyaTheme.colors.warning
        VerificationStatus.NOT_REQUIRED -> OkoaMkenyaTheme.colors.textSecondary
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = OkoaMkenyaTheme.colors.cardBackground)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The enum name is shown with its underscores replaced by spaces, e.g. NOT_REQUIRED
            // becomes "Verification: NOT REQUIRED".
            Text(
                "Verification: ${status.name.replace("_", " ")}",
                color = color,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
            )
            notes?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            verifiedAt?.let { DetailRow("Verified", it) }
            verifiedBy?.let { DetailRow("By", it) }
            extra.forEach { (label, value) -> DetailRow(label, value) }
        }
    }
}

/**
 * SpaceBetween places the label at the left edge and the value at the right.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = OkoaMkenyaTheme.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Picks a unit by threshold: MB with one decimal from 1,048,576 bytes, whole KB from 1,024, and
 * plain bytes below that. For example, 1,572,864 gives 1.5 MB, 2,560 gives 2 KB because integer
 * division drops the half, and 1,023 gives 1023 B.
 */
private fun formatFileSize(bytes: Long): String = when {
    // String.format uses the default locale, so the decimal separator follows the device setting.
    bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
    bytes >= 1024 -> "${bytes / 1024} KB"
    else -> "$bytes B"
}
