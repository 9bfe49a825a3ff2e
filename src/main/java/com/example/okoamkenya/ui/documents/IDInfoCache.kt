/*
 * Stores extracted ID info as Gson JSON in private shared preferences, under a key made from the
 * application id, an underscore and the document type's name. A read parses the JSON back and
 * returns null when the key is absent or parsing throws. Clearing removes every key that starts
 * with the application id plus an underscore.
 */
package com.example.okoamkenya.ui.documents

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.okoamkenya.model.loans.documents.DocumentType
import com.example.okoamkenya.model.loans.documents.idinfo.ExtractedIDInfo
import com.google.gson.Gson

// Caches extracted ID info as JSON, keyed by application id and document type
class IDInfoCache(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("id_info_cache", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun saveIDInfo(applicationId: String, documentType: DocumentType, info: ExtractedIDInfo) {
        // For example, application id A1 and a type named T give the key A1_T, so saving the same
        // pair again overwrites the earlier entry.
        val key = "${applicationId}_${documentType.name}"
        val json = gson.toJson(info)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getIDInfo already sees the value.
        prefs.edit().putString(key, json).apply()
        Log.d("IDCache", "Saved ID info: $key")
    }

    fun getIDInfo(applicationId: String, documentType: DocumentType): ExtractedIDInfo? {
        val key = "${applicationId}_${documentType.name}"
        val json = prefs.getString(key, null) ?: return null

        return try {
            gson.fromJson(json, ExtractedIDInfo::class.java).also {
                Log.d("IDCache", "✅ Retrieved ID info: $key")
            }
        } catch (e: Exception) {
            Log.e("IDCache", "Failed to parse ID info", e)
            null
        }
    }

    fun clearForApplication(applicationId: String) {
        val editor = prefs.edit()
        prefs.all.keys
            .filter { it.startsWith("${applicationId}_") }
            .forEach { editor.remove(it) }
        // All removals are queued on one editor so that a single apply writes them together.
        editor.apply()
    }
}
