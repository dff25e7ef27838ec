/*
 * Keeps a newest-first list of voice-call transcripts in a state flow, backed by one JSON file per
 * call, and mirrors each change to the cluster. install must run first. Until it does, disk reads
 * and writes are skipped, but save and delete still update the list and the cluster. Local changes
 * update disk, then the flow, then trim to the cap, and only then launch the cluster call on an IO
 * scope. The SupervisorJob keeps one failed job from cancelling the others. sync merges in the
 * other direction, and remote copies win.
 */
package com.ralvolor.agent.voice

import com.ralvolor.agent.core.Dates
import com.ralvolor.agent.core.appJson
import com.ralvolor.agent.data.ClusterClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Stores finished voice-call transcripts locally under `voice-calls/` and mirrors them to the
 * cluster.
 */
object VoiceCallLogStore {

    /**
     * Cap on kept calls; with 101 entries, trimLocal deletes the oldest one's file and drops it
     * from the list.
     */
    private const val KEEP_LAST = 100

    private var directory: File? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _transcripts = MutableStateFlow<List<VoiceCallTranscript>>(emptyList())
    /** Newest call first. */
    val transcripts: StateFlow<List<VoiceCallTranscript>> = _transcripts.asStateFlow()

    fun install(filesDir: File) {
        directory = File(filesDir, "voice-calls").apply { mkdirs() }
        reload()
    }

    fun reload() {
        val dir = directory ?: return
        // Files without the json extension, or that fail to decode, are skipped without error. A
        // null from listFiles becomes an empty list. Order comes from startedAtMillis, not from
        // file times.
        _transcripts.value = (dir.listFiles().orEmpty().asSequence()
            .filter { it.extension == "json" }
            .mapNotNull { file ->
                runCatching { appJson.decodeFromString(VoiceCallTranscript.serializer(), file.readText()) }.getOrNull()
            }
            .sortedByDescending { it.startedAtMillis }
            .toList())
    }

    fun save(transcript: VoiceCallTranscript) {
        // Calls in which only the agent spoke are not kept.
        if (transcript.lines.all { it.speaker == "agent" }) return
        writeLocal(transcript)
        // Prepended without sorting, so newest-first order holds only when this call started after
        // every stored one.
        _transcripts.value = listOf(transcript) + _transcripts.value
        trimLocal()
        // Launched last so the list updates without waiting on the network.
        scope.launch { ClusterClient.uploadVoiceCall(payload(transcript)) }
    }

    fun delete(transcript: VoiceCallTranscript) {
        // If fileFor rejects the id, no file is deleted, but the entry still leaves the list and
        // the cluster.
        directory?.let { fileFor(it, transcript.id)?.delete() }
        _transcripts.value = _transcripts.value.filterNot { it.id == transcript.id }
        scope.launch { ClusterClient.deleteVoiceCall(transcript.id) }
    }

    fun deleteAll() {
        // Captured before clearing so the background job still has every id to delete remotely.
        val all = _transcripts.value
        directory?.deleteRecursively()
        directory?.mkdirs()
        _transcripts.value = emptyList()
        scope.launch { for (transcript in all) ClusterClient.deleteVoiceCall(transcript.id) }
    }

    /**
     * Merge the cluster's call history into the local store. Remote copies win over local ones
     * with the same id; calls only known locally are uploaded.
     */
    suspend fun sync() {
        val remote = ClusterClient.fetchVoiceCalls().mapNotNull(::decodeRemote)
        // With nothing on either side, this skips the disk writes and the trim.
        if (remote.isEmpty() && _transcripts.value.isEmpty()) return
        // A local call whose id also exists remotely counts as synced and is not uploaded again.
        val localOnly = _transcripts.value.filterNot { local -> remote.any { it.id == local.id } }
        // Every remote copy is written to disk, replacing a local file with the same id.
        for (transcript in remote) {
            writeLocal(transcript)
        }
        _transcripts.value = (remote + localOnly).sortedByDescending { it.startedAtMillis }
        trimLocal()
        // Uploads run one after another in the caller's coroutine, not on the background scope.
        for (transcript in localOnly) ClusterClient.uploadVoiceCall(payload(transcript))
    }

    // ── Serialisation ──────────────────────────────────────────────────────────────────────

    private fun payload(transcript: VoiceCallTranscript): JsonObject = buildJsonObject {
        put("id", transcript.id)
        put("startedAt", transcript.startedAt)
        put("endedAt", transcript.endedAt)
        put("preview", transcript.preview)
        putJsonArray("lines") {
            for (line in transcript.lines) {
                add(buildJsonObject {
                    put("speaker", line.speaker)
                    put("text", line.text)
                })
            }
        }
    }

    /** Content of the primitive stored under [key], or null if there is none. */
    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.content

    private fun decodeRemote(raw: JsonObject): VoiceCallTranscript? {
        val id = raw.string("id") ?: return null
        // A missing lines key gives no lines. Elements that are not objects, or lack speaker or
        // text, are skipped.
        val lines = raw["lines"]?.jsonArray?.mapNotNull { element ->
            val line = runCatching { element.jsonObject }.getOrNull() ?: return@mapNotNull null
            VoiceCallLine(
                speaker = line.string("speaker") ?: return@mapNotNull null,
                text = line.string("text") ?: return@mapNotNull null,
            )
        }.orEmpty()
        // Missing timestamps fall back to the current time from Dates.isoNow.
        return VoiceCallTranscript(
            id = id,
            startedAt = raw.string("startedAt") ?: Dates.isoNow(),
            endedAt = raw.string("endedAt") ?: Dates.isoNow(),
            lines = lines,
        )
    }

    private fun writeLocal(transcript: VoiceCallTranscript) {
        val dir = directory ?: return
        val file = fileFor(dir, transcript.id) ?: return
        // Write failures are swallowed, so the list can hold a call that has no file.
        runCatching {
            file.writeText(appJson.encodeToString(VoiceCallTranscript.serializer(), transcript))
        }
    }

    /** The file for the call with [id] directly inside [dir], or null if the id points elsewhere. */
    private fun fileFor(dir: File, id: String): File? = runCatching {
        // Canonical paths resolve "..", so an id such as "../x" lands outside dir, fails the
        // parent check and yields null.
        val file = File(dir, "$id.json").canonicalFile
        file.takeIf { it.parentFile == dir.canonicalFile }
    }.getOrNull()

    private fun trimLocal() {
        val all = _transcripts.value
        if (all.size <= KEEP_LAST) return
        val dir = directory
        for (transcript in all.drop(KEEP_LAST)) {
            dir?.let { fileFor(it, transcript.id)?.delete() }
        }
        // Runs after the deletes, so the list and the disk drop the same entries.
        _transcripts.value = all.take(KEEP_LAST)
    }
}
