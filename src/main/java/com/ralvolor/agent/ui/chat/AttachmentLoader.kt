/*
 * Loads each picked URI into an attached file. Each success is appended to the shared Compose
 * list, and each failure is reported through the shared error message state.
 */
package com.ralvolor.agent.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralvolor.agent.data.AttachedFile
import com.ralvolor.agent.data.FileAttachments

class AttachmentLoader(
    private val uris: List<Uri>,
    private val context: Context,
    private val attachments: SnapshotStateList<AttachedFile>,
    private val errorMessageState: MutableState<String?>,
) {
    suspend fun run() {
        for (uri in uris) {
            // A failing URI does not stop the loop, and a later failure overwrites an earlier
            // error message.
            runCatching { FileAttachments.load(context, uri) }
                .onSuccess { attachments.add(it) }
                .onFailure { errorMessageState.value = it.message }
        }
    }
}
