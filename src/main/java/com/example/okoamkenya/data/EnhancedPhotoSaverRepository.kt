/*
 * Keeps document photos in an in-memory map from DocumentType to files in a "documents" folder
 * under the cache directory. Photos arrive from camera files, content URIs or HTTP downloads.
 * Every entry point checks a per-type cap first: 2 photos for NATIONAL_ID and GUARANTOR_ID, 3 for
 * other types. savePhotos copies tracked files into a "documents" folder under filesDir, deletes
 * the cached copies and empties the lists. The suspend methods run their file and network work on
 * Dispatchers.IO.
 */
package com.example.okoamkenya.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.okoamkenya.model.loans.documents.DocumentType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class EnhancedPhotoSaverRepository(
    private val context: Context,
    private val contentResolver: ContentResolver,
    private val httpClient: OkHttpClient
) {
    // Storage folders
    private val cacheFolder = File(context.cacheDir, "documents").apply { mkdir() }
    /**
     * Both folders are created at construction; mkdir returns false for an existing folder, and
     * that result is ignored.
     */
    private val photoFolder = File(context.filesDir, "documents").apply { mkdir() }

    // State - organized by document type
    private val _photosByType = mutableMapOf<DocumentType, MutableList<File>>()

    // Get photos for one type, or all photos when no type is given
    fun getPhotos(type: DocumentType? = null): List<File> {
        return if (type != null) {
            // Returns a copy, so callers cannot change the tracked list; without a type, flatten
            // builds one combined list.
            _photosByType[type]?.toList() ?: emptyList()
        } else {
            _photosByType.values.flatten()
        }
    }

    // Check if empty
    fun isEmpty(): Boolean = _photosByType.values.all { it.isEmpty() }

    // Check if can add more (per-type limit, or 3 photos in total when no type is given)
    fun canAddPhoto(type: DocumentType? = null): Boolean {
        return if (type != null) {
            val current = _photosByType[type]?.size ?: 0
            // For example, a NATIONAL_ID with 2 photos gives 2 < 2, which is false, so a third
            // photo is refused.
            current < getMaxPhotosForType(type)
        } else {
            // This total cap of 3 is separate from the per-type caps: one ID photo plus two others
            // blocks this check even when each type still has room.
            _photosByType.values.sumOf { it.size } < 3
        }
    }

    // Get max photos allowed for specific document type
    private fun getMaxPhotosForType(type: DocumentType): Int {
        return when (type) {
            DocumentType.NATIONAL_ID,
            DocumentType.GUARANTOR_ID -> 2
            else -> 3
        }
    }
    // Generate file names
    private fun generateFileName(type: DocumentType, side: String? = null): String {
        // For example, NATIONAL_ID with side "front" gives "NATIONAL_ID_front_<millis>.jpg";
        // without a side the "_front" part is left out.
        val timestamp = System.currentTimeMillis()
        val suffix = if (side != null) "_${side}" else ""
        return "${type.name}${suffix}_${timestamp}.jpg"
    }

    // Create cache file with type context
    fun generatePhotoCacheFile(type: DocumentType, side: String? = null): File {
        // Only builds the path; no file is created, so the camera must write to it before
        // cacheCapturedPhoto registers it.
        return File(cacheFolder, generateFileName(type, side))
    }

    // Cache captured photo
    fun cacheCapturedPhoto(photo: File, type: DocumentType) {
        // A refused photo is only logged; its file stays on disk and is not tracked.
        if (!canAddPhoto(type)) {
            Log.w("PhotoSaver", "Cannot cache photo: limit reached for $type")
            return
        }

        _photosByType.getOrPut(type) { mutableListOf() }.add(photo)
        Log.d("PhotoSaver", "Cached photo for $type: ${photo.name}")
    }

    // Cache from URI with type
    suspend fun cacheFromUri(uri: Uri, type: DocumentType, side: String? = null): Unit = withContext(Dispatchers.IO) {
        if (!canAddPhoto(type)) {
            Log.w("PhotoSaver", "Cannot cache: limit reached for $type")
            return@withContext
        }

        // If openInputStream returns null, nothing is copied or tracked and no log is written.
        contentResolver.openInputStream(uri)?.use { stream ->
            val file = generatePhotoCacheFile(type, side)
            file.outputStream().use { stream.copyTo(it) }
            _photosByType.getOrPut(type) { mutableListOf() }.add(file)
            Log.d("PhotoSaver", "Cached from URI for $type: ${file.name}")
        }
    }

    // Cache from URL with type
    suspend fun cacheFromUrl(url: String, type: DocumentType): File? = withContext(Dispatchers.IO) {
        try {
            if (!canAddPhoto(type)) {
                Log.w("PhotoSaver", "Cannot cache: limit reached for $type")
                return@withContext null
            }

            // Takes the text after the last "/", so any query string stays in the name; a URL
            // ending in "/" falls back to a generated name.
            val fileName = url.substringAfterLast("/").ifEmpty {
                generateFileName(type)
            }

            val cachedFile = File(cacheFolder, fileName)

            // A non-empty file from an earlier download is reused without a network call; the
            // contains check (File equality by path) keeps it from being listed twice.
            if (cachedFile.exists() && cachedFile.length() > 0) {
                _photosByType.getOrPut(type) { mutableListOf() }.let { list ->
                    if (!list.contains(cachedFile)) list.add(cachedFile)
                }
                return@withContext cachedFile
            }

            val request = Request.Builder().url(url).build()
            // execute blocks the thread, which is why this runs on Dispatchers.IO; use closes the
            // response on every path.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("PhotoSaver", "Download failed: ${response.code}")
                    return@withContext null
                }

                // With no body, no file is written, and the check below returns null.
                response.body?.byteStream()?.use { input ->
                    cachedFile.outputStream().use { output -> input.copyTo(output) }
                }
            }

            // A missing or zero-length result is deleted so a later call with the same URL
            // downloads again instead of reusing it.
            if (cachedFile.exists() && cachedFile.length() > 0) {
                _photosByType.getOrPut(type) { mutableListOf() }.add(cachedFile)
                Log.d("PhotoSaver", "Downloaded and cached: $url")
                return@withContext cachedFile
            } else {
                cachedFile.delete()
                return@withContext null
            }
        } catch (e: Exception) {
            // Any exception, including network errors, is logged and turned into null.
            Log.e("PhotoSaver", "Error caching from URL", e)
            return@withContext null
        }
    }

    // Remove photo
    suspend fun removeFile(photo: File, type: DocumentType): Unit = withContext(Dispatchers.IO) {
        // The delete result is ignored, so the photo leaves the list even if the file remains.
        photo.delete()
        _photosByType[type]?.remove(photo)
        Log.d("PhotoSaver", "Removed photo: ${photo.name}")
    }

    // Clear photos for specific type
    suspend fun clearType(type: DocumentType): Int = withContext(Dispatchers.IO) {
        // The type's key stays in the map with an empty list; the Int returned is whatever Log.d
        // returns.
        _photosByType[type]?.forEach { it.delete() }
        _photosByType[type]?.clear()
        Log.d("PhotoSaver", "Cleared all photos for $type")
    }

    // Save photos to permanent storage
    suspend fun savePhotos(type: DocumentType? = null): List<File> = withContext(Dispatchers.IO) {
        // The keys are copied to a list before the loop walks them.
        val typesToSave = if (type != null) listOf(type) else _photosByType.keys.toList()
        val savedPhotos = mutableListOf<File>()

        typesToSave.forEach { docType ->
            _photosByType[docType]?.forEach { photo ->
                val savedFileName = photo.name.replace(
                    "${System.currentTimeMillis()}",
                    "saved_${System.currentTimeMillis()}"
                )
                val savedFile = File(photoFolder, savedFileName)
                // copyTo does not overwrite by default and throws if the target exists, leaving
                // this and later photos in cache and tracked.
                photo.copyTo(savedFile)
                savedPhotos.add(savedFile)
                // The cached file is deleted only after its copy succeeds.
                photo.delete()
            }
            _photosByType[docType]?.clear()
        }

        Log.d("PhotoSaver", "Saved ${savedPhotos.size} photos")
        return@withContext savedPhotos
    }

    // Clear cache
    suspend fun clearCache(): Int = withContext(Dispatchers.IO) {
        // Empties every list but keeps the keys, so isEmpty becomes true.
        _photosByType.values.forEach { list ->
            list.forEach { it.delete() }
            list.clear()
        }
        Log.d("PhotoSaver", "Cleared all cached photos")
    }

    // Get statistics
    fun getStatistics(): Map<String, Any> {
        return mapOf(
            "totalPhotos" to _photosByType.values.sumOf { it.size },
            "byType" to _photosByType.mapValues { it.value.size },
            "cacheSize" to (cacheFolder.listFiles()?.sumOf { it.length() } ?: 0L)
        )
    }
}
