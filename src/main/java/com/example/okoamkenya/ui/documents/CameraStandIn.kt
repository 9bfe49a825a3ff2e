// Stand-in for the device camera, used by CameraScreen where the host has no camera: the captured picture is an image file the user gives.
package com.example.okoamkenya.ui.documents

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.model.loans.documents.DocumentType
import java.io.File

/** Copies the picked image to the cache, named as a capture would be, and hands it on as the captured photo. */
@Composable
internal fun CameraStandIn(type: DocumentType, onPicture: (File) -> Unit) {
    val context = LocalContext.current
    // OpenDocument returns a null uri when the user backs out of the picker, and then nothing is
    // handed on.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The copy lives in the app cache, and the millisecond time keeps names apart, as in
        // temp_<type name>_<time>.jpg.
        val file = File(context.cacheDir, "temp_${type.name}_${System.currentTimeMillis()}.jpg")
        // use closes both streams even when the copy throws; a null stream from the resolver skips
        // the copy.
        context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        onPicture(file)
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("No camera on this device. Give the picture as an image file.")
        // Only image types are offered, matching the .jpg name the copy is given.
        Button(onClick = { pick.launch(arrayOf("image/*")) }) { Text("Choose picture") }
    }
}
