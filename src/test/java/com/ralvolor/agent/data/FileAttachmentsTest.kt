/*
 * Checks that FileAttachments.load reads a content URI's display name, type and bytes. When a URI
 * can't be read, load fails with an IOException that names the file. The Picked provider answers
 * the name query and the type, while the shadow content resolver supplies the bytes.
 */
package com.ralvolor.agent.data

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FileAttachmentsTest : DataTest() {
    /** A document provider as a file picker hands out: a named, typed row. */
    class Picked : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns one row holding only the display name, whatever URI or columns are
         * asked for.
         */
        override fun query(uri: Uri, projection: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("Trip photo.png")) }
        /**
         * The same type for every URI.
         */
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun readsAPickedFileAndNamesAnUnreadableOne() {
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        val picked = Uri.parse("content://picked/document/4711")
        // The bytes come from this registered stream, since Picked opens no files itself.
        shadowOf(app.contentResolver).registerInputStream(picked, "PNG bytes".byteInputStream())
        val file = runBlocking { FileAttachments.load(app, picked) }
        assertEquals(listOf("Trip photo.png", "image/png", "PNG bytes"), listOf(file.name, file.mimeType, file.bytes.decodeToString()))
        // A file URI that doesn't exist; the error message names only its last path segment.
        val missing = assertThrows(IOException::class.java) { runBlocking { FileAttachments.load(app, Uri.parse("file:///nowhere/gone.pdf")) } }
        assertEquals("Couldn't read gone.pdf.", missing.message)
    }
}
