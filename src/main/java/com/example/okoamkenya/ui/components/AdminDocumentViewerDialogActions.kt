/*
 * Draws the action row of a document viewer dialog as two equal-width buttons. The class is built
 * with a document record, a signed URL and a Context, then drawn by calling the instance inside
 * composition. Both buttons pass the same signed URL to other apps through Context.startActivity:
 * one shares it as text, the other asks the system to view it.
 */
package com.example.okoamkenya.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.ui.admin.applications.MergedDocumentRecord
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

class AdminDocumentViewerDialogActions(
    private val document: MergedDocumentRecord,
    private val signedUrl: String,
    private val context: Context
) {
    /**
     * The invoke operator lets a caller write actions() in a composable body, so it can only run
     * during composition.
     */
    @Composable
    operator fun invoke() {
        // Each button has weight 1f, so they split what is left after padding and the gap: a 360dp
        // row leaves 328dp, minus 12dp is 316dp, so each button is 158dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Shares the signed link through the system chooser
            OutlinedButton(
                onClick = {
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        // The chooser offers only apps whose ACTION_SEND filters match this MIME
                        // type.
                        type = document.mimeType
                        // Only the link text is sent, never the file bytes, so recipients get the
                        // URL.
                        putExtra(Intent.EXTRA_TEXT, signedUrl)
                    }
                    context.startActivity(Intent.createChooser(shareIntent, "Share Document"))
                },
                modifier = Modifier.weight(1f)
            ) {
                Text(text = "Share")
            }
            
            // Opens the signed link in an external viewer
            Button(
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(signedUrl)))
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = OkoaMkenyaTheme.colors.primary
                )
            ) {
                Text(text = "Open")
            }
        }
    }
}
