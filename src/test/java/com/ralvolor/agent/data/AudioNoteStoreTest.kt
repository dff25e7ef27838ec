/*
 * Checks that pruneOlderThan(30) deletes a note last modified 31 days ago and keeps one modified
 * 29 days ago.
 */
package com.ralvolor.agent.data

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AudioNoteStoreTest : DataTest() {
    @Test
    fun pruneDeletesOnlyOldNotes() {
        // One day in milliseconds, used to backdate the files' last-modified times.
        val day = 86_400_000L
        AudioNoteStore.directory.mkdirs()
        File(AudioNoteStore.directory, "old.m4a").apply { writeText("a"); setLastModified(System.currentTimeMillis() - 31 * day) }
        File(AudioNoteStore.directory, "new.m4a").apply { writeText("b"); setLastModified(System.currentTimeMillis() - 29 * day) }
        runBlocking { AudioNoteStore.pruneOlderThan(30) }
        assertEquals(listOf("new.m4a"), AudioNoteStore.directory.list()!!.toList())
    }
}
