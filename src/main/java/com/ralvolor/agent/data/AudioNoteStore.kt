package com.ralvolor.agent.data

import com.ralvolor.agent.core.Prefs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Audio notes kept in the app's files directory. */
object AudioNoteStore {
    /** Where audio notes live. */
    val directory: File get() = File(Prefs.appContext.filesDir, "audio-notes")

    /** Deletes the audio notes last written more than [days] days ago. */
    suspend fun pruneOlderThan(days: Int) = withContext(Dispatchers.IO) {
        val cutoff = System.currentTimeMillis() - days * 86_400_000L
        directory.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
        Unit
    }
}
