package com.ralvolor.agent.voice

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.speech.tts.TextToSpeech
import android.util.Log
import com.ralvolor.agent.core.Http
import com.ralvolor.agent.core.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Request

/**
 * Reads agent replies aloud.
 *
 * With no API key the device's own [TextToSpeech] engine speaks, at the saved rate and pitch.
 * With a key, each piece of text is sent to the speech service with the chosen voice id; it
 * answers with raw 16-bit mono PCM, which is played through an [AudioTrack].
 *
 * While a reply streams in, only complete sentences are spoken; the rest waits for more text or
 * for [finalizeStreamingResponse]. Settings are kept in [Prefs].
 */
object TtsManager {

    /** One voice offered in the settings sheet. */
    data class PresetVoice(val name: String, val id: String, val description: String)

    val presetVoices: List<PresetVoice> = listOf(
        PresetVoice("Reading Lady", "15a9cd88-84b0-4a8b-95f2-5d583b54c72e", "Calm, clear narration"),
        PresetVoice("Newsman", "d46abd1d-2d02-43e8-819f-51fb652c1c61", "Steady, broadcast delivery"),
        PresetVoice("British Reading Lady", "71a7ad14-091c-4e8e-a314-022ece01c121", "British accent, measured"),
        PresetVoice("Friendly Sidekick", "e00d0e4c-a5c8-443f-a8a3-473eb9a62355", "Upbeat and conversational"),
    )

    private const val TAG = "TtsManager"
    private const val ENABLED_KEY = "tts_enabled"
    private const val API_KEY_KEY = "tts_api_key"
    private const val VOICE_ID_KEY = "tts_voice_id"
    private const val RATE_KEY = "tts_rate"
    private const val PITCH_KEY = "tts_pitch"

    /** Sample rate asked of the speech service and used by the playback track. */
    private const val SAMPLE_RATE = 24_000

    /** The speech service's bytes endpoint, read at each request. */
    private val serviceUrl: String
        get() = System.getProperty("imake.ttsUrl") ?: "https://api.cartesia.ai/tts/bytes"

    @SuppressLint("StaticFieldLeak") // application context only
    private var appContext: Context? = null

    private val _isEnabled = MutableStateFlow(false)

    /** Whether streamed replies are read aloud. */
    fun isEnabled(): StateFlow<Boolean> = _isEnabled.asStateFlow()

    fun setEnabled(enabled: Boolean) {
        _isEnabled.value = enabled
        Prefs.put(ENABLED_KEY, enabled)
        if (!enabled) stop()
    }

    /** Key for the speech service; blank means the device engine. */
    var apiKey: String
        get() = Prefs.string(API_KEY_KEY)
        set(value) = Prefs.put(API_KEY_KEY, value)

    /** The speech service's voice, by id. */
    var voiceId: String
        get() = Prefs.string(VOICE_ID_KEY, presetVoices.first().id)
        set(value) = Prefs.put(VOICE_ID_KEY, value)

    /** Device engine speech rate, 0.5 to 2 (1 is normal). */
    var rate: Float
        get() = Prefs.double(RATE_KEY, 1.0).toFloat()
        set(value) = Prefs.put(RATE_KEY, value.toDouble())

    /** Device engine pitch, 0.5 to 2 (1 is normal). */
    var pitch: Float
        get() = Prefs.double(PITCH_KEY, 1.0).toFloat()
        set(value) = Prefs.put(PITCH_KEY, value.toDouble())

    fun load(context: Context) {
        // An engine started for an earlier application context is let go; the next speech starts one here.
        device?.shutdown()
        device = null
        deviceReady = false
        appContext = context.applicationContext
        _isEnabled.value = Prefs.bool(ENABLED_KEY, false)
    }

    // ---- Streaming replies ----

    /** True between [beginStreamingResponse] and [finalizeStreamingResponse]. */
    private var streaming = false
    private var streamingSessionId: String? = null
    private val pending = StringBuilder()

    /** A sentence ends at . ! ? or … (with any closing quote or bracket) and whitespace, or at a line break. */
    private val sentenceEnd = Regex("""[.!?…]+["')\]]*\s+|\n+""")

    /** A reply in [sessionId] starts streaming. Speech left over from another session stops. */
    fun beginStreamingResponse(sessionId: String) {
        if (!_isEnabled.value) return
        if (streamingSessionId != null && streamingSessionId != sessionId) stop()
        streamingSessionId = sessionId
        streaming = true
        pending.clear()
    }

    /** More reply text arrived; every sentence it completes is spoken. */
    fun appendStreamingDelta(text: String) {
        if (!_isEnabled.value || !streaming) return
        pending.append(text)
        val end = sentenceEnd.findAll(pending).lastOrNull()?.range?.last ?: return
        val complete = pending.substring(0, end + 1)
        pending.delete(0, end + 1)
        speak(complete)
    }

    /** The reply is complete: whatever is left is spoken. */
    fun finalizeStreamingResponse() {
        if (!streaming) return
        streaming = false
        val rest = pending.toString()
        pending.clear()
        if (_isEnabled.value) speak(rest)
    }

    /** Speak [text] now with the chosen engine, replacing anything being spoken. */
    fun preview(text: String) {
        stop()
        speak(text)
    }

    /** Stop speaking and drop everything queued. */
    fun stop() {
        streaming = false
        pending.clear()
        device?.stop()
        deviceBacklog.clear()
        worker?.cancel()
        worker = null
        queue.close()
        queue = Channel(Channel.UNLIMITED)
        track?.let { runCatching { it.pause(); it.flush(); it.release() } }
        track = null
    }

    private fun speak(text: String) {
        // Markdown marks are not read out.
        val clean = text.replace(Regex("[*#`]"), "").trim()
        if (clean.isEmpty()) return
        if (apiKey.isBlank()) speakOnDevice(clean) else speakWithService(clean)
    }

    // ---- Device engine ----

    private var device: TextToSpeech? = null
    private var deviceReady = false

    /** Text asked for before the engine finished starting. */
    private val deviceBacklog = mutableListOf<String>()
    private var utterance = 0

    private fun speakOnDevice(text: String) {
        val context = appContext ?: return
        if (deviceReady) {
            sayOnDevice(text)
            return
        }
        deviceBacklog += text
        if (device != null) return
        device = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                deviceReady = true
                deviceBacklog.forEach(::sayOnDevice)
            } else {
                Log.w(TAG, "The device speech engine did not start ($status)")
                device?.shutdown()
                device = null
            }
            deviceBacklog.clear()
        }
    }

    private fun sayOnDevice(text: String) {
        val engine = device ?: return
        engine.setSpeechRate(rate)
        engine.setPitch(pitch)
        engine.speak(text, TextToSpeech.QUEUE_ADD, null, "reply-${utterance++}")
    }

    // ---- Speech service ----

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var queue = Channel<String>(Channel.UNLIMITED)
    private var worker: Job? = null
    @Volatile private var track: AudioTrack? = null

    /** Texts are fetched and played one after another, in the order asked. */
    private fun speakWithService(text: String) {
        queue.trySend(text)
        if (worker?.isActive == true) return
        val texts = queue
        worker = scope.launch {
            for (next in texts) {
                val pcm = try {
                    synthesize(next)
                } catch (e: Exception) {
                    ensureActive()
                    Log.w(TAG, "Speech service failed: ${e.message}")
                    continue
                }
                play(pcm)
            }
        }
    }

    /** POST the text with the key and voice; the reply is raw 16-bit mono PCM at [SAMPLE_RATE]. */
    private suspend fun synthesize(text: String): ByteArray {
        val body = buildJsonObject {
            put("model_id", "sonic-2")
            put("transcript", text)
            putJsonObject("voice") {
                put("mode", "id")
                put("id", voiceId)
            }
            putJsonObject("output_format") {
                put("container", "raw")
                put("encoding", "pcm_s16le")
                put("sample_rate", SAMPLE_RATE)
            }
        }
        val request = Request.Builder()
            .url(serviceUrl)
            .header("Authorization", "Bearer $apiKey")
            .header("Cartesia-Version", "2025-04-16")
            .post(Http.jsonBody(body.toString()))
            .build()
        return Http.bytes(request, "Read aloud")
    }

    /** Write the PCM to the playback track in slices, so [stop] cuts in quickly. */
    private suspend fun play(pcm: ByteArray) {
        val output = track ?: AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(
                AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                    .coerceAtLeast(4096) * 2,
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { track = it; it.play() }
        // A trailing odd byte is not a whole sample.
        val size = pcm.size - pcm.size % 2
        var offset = 0
        while (offset < size) {
            kotlin.coroutines.coroutineContext.ensureActive()
            val written = output.write(pcm, offset, minOf(4096, size - offset))
            if (written <= 0) break
            offset += written
        }
    }
}
