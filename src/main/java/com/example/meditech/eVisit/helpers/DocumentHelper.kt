/*
 * Each viewDocument call downloads on its own new thread and returns at once. The viewer is
 * started back on the UI thread, and a failure is only logged, so the caller learns nothing of it.
 * Files stay in the cache's documents folder until cleanup() deletes them.
 */
package com.example.meditech.eVisit.helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Views a portal document: downloads it with the session cookie into the cache's documents folder
 * and opens a viewer on it through the FileProvider. cleanup() deletes the downloaded files.
 */
class DocumentHelper(private val activity: Activity) {

    private fun documentsDir() = File(activity.cacheDir, "documents")

    fun viewDocument(uri: Uri, cookie: String?) {
        thread {
            try {
                val connection = URL(uri.toString()).openConnection() as HttpURLConnection
                try {
                    cookie?.let { connection.setRequestProperty("Cookie", it) }
                    // Reading responseCode sends the request; any status but 200 becomes an
                    // IOException, caught below.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IOException("HTTP " + connection.responseCode)
                    }
                    // For example, "application/pdf; charset=binary" gives application/pdf, and a
                    // response with no content type gives application/octet-stream.
                    val type = connection.contentType?.substringBefore(';')?.trim() ?: "application/octet-stream"
                    // For example, a last segment "Lab Results(1).pdf" becomes Lab_Results_1_.pdf,
                    // and an empty one becomes document. A later download with the same name
                    // overwrites the file.
                    val name = (uri.lastPathSegment ?: "").replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "document" }
                    val file = File(documentsDir().apply { mkdirs() }, name)
                    connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                    activity.runOnUiThread { openViewer(file, type) }
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                Log.e("MHealth", "DocumentHelper viewDocument failed: $e")
            }
        }
    }

    private fun openViewer(file: File, type: String) {
        // getUriForFile throws IllegalArgumentException unless the provider for this authority is
        // configured to share cacheDir/documents.
        val contentUri = FileProvider.getUriForFile(activity, "com.meditech.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(contentUri, type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("MHealth", "DocumentHelper no viewer for $type")
        }
    }

    fun cleanup() {
        // listFiles returns null before the folder exists, so cleanup then does nothing.
        documentsDir().listFiles()?.forEach { it.delete() }
    }
}
