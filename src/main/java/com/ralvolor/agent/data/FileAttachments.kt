package com.ralvolor.agent.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads picked or shared files into [AttachedFile]s. */
object FileAttachments {
    /** Reads [uri]'s name, type and bytes; throws with a message the user can read. */
    suspend fun load(context: Context, uri: Uri): AttachedFile = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "attachment"
        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            ?: throw IOException("Couldn't read $name.")
        AttachedFile(name, mimeType, bytes)
    }
}
