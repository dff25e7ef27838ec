package com.ralvolor.agent.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Audio owner for one call. Capture is 16-bit mono PCM at 16&nbsp;kHz with the
 * platform echo canceller and noise suppressor attached when available. Playback
 * is 16-bit mono PCM at 24&nbsp;kHz.
 */
class VoiceCallAudio(context: Context, private val onChunk: (ByteArray) -> Unit) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val playbackQueue = ConcurrentLinkedQueue<ByteArray>()
    @Volatile private var muted = false
    /** Latest capture peak in [0, 1], sampled from each microphone chunk. */
    @Volatile var inputLevel = 0f; private set
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var captureJob: Job? = null
    private var playbackJob: Job? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    /** Current routing choice; starts on the loudspeaker unless a headset is connected. */
    private var speakerOn: Boolean = !isUsingExternalAudio
    @Volatile private var draining = false

    /** True while a chunk is being written to the track or the queue still holds audio. */
    val isSpeaking: Boolean get() = draining || playbackQueue.isNotEmpty()
    val isSpeakerOn: Boolean get() = speakerOn
    val isUsingExternalAudio: Boolean get() = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
        it.type in setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_USB_HEADSET)
    }
    fun setMuted(value: Boolean) { muted = value }

    fun setSpeakerOn(value: Boolean) { speakerOn = value; manager.isSpeakerphoneOn = value }

    /** Compact routing and audio diagnostics without affecting the live audio path. */
    val diagnostics: String get() = buildString {
        append(if (record == null) "mic off" else "mic 16k")
        append(" · ")
        append(if (isUsingExternalAudio) "headphones" else if (speakerOn) "speaker" else "earpiece")
        append(" · in ").append((inputLevel * 100).toInt()).append("%")
        append(" · queue ").append(playbackQueue.size)
        if (echoCanceler != null) append(" · aec")
    }

    /**
     * Failures such as a microphone that cannot be opened come back as a failed Result instead of
     * being thrown, with whatever had already started stopped again.
     */
    fun start(): Result<Unit> = runCatching {
        // getMinBufferSize returns a negative code on error, so the 2048-byte floor keeps the size
        // positive; doubling it adds headroom.
        val minimum = AudioRecord.getMinBufferSize(INPUT_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(2048)
        val source = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, INPUT_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minimum * 2)
        if (source.state != AudioRecord.STATE_INITIALIZED) { source.release(); error("The microphone could not be opened.") }
        if (AcousticEchoCanceler.isAvailable()) echoCanceler = AcousticEchoCanceler.create(source.audioSessionId)?.apply { setEnabled(true) }
        if (NoiseSuppressor.isAvailable()) noiseSuppressor = NoiseSuppressor.create(source.audioSessionId)?.apply { setEnabled(true) }
        record = source
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        // Default the call to the loudspeaker unless a headset is connected.
        setSpeakerOn(!isUsingExternalAudio)

        source.startRecording()
        captureJob = scope.launch {
            // 640 bytes is 320 16-bit samples, which is 20 ms at 16 kHz.
            val buffer = ByteArray(INPUT_CHUNK_BYTES)
            while (isActive) {
                val read = source.read(buffer, 0, buffer.size)
                if (read > 0) {
                    // The read buffer is reused on the next pass, so each delivered chunk is a
                    // copy trimmed to the bytes actually read.
                    val chunk = buffer.copyOf(read)
                    // The level updates even while muted; muting only stops chunks reaching
                    // onChunk.
                    inputLevel = peak(chunk)
                    if (!muted) onChunk(chunk)
                }
            }
        }
        startPlayback()
    }.onFailure { stop() }

    private fun startPlayback() {
        // At 24 kHz mono 16-bit, the 4096-byte floor is 2048 samples, about 85 ms, and the buffer
        // is twice that.
        val minimum = AudioTrack.getMinBufferSize(OUTPUT_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(4096)
        val output = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(OUTPUT_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(minimum * 2).setTransferMode(AudioTrack.MODE_STREAM).build()
        track = output; output.play()
        playbackJob = scope.launch {
            while (isActive) {
                val chunk = playbackQueue.poll()
                // Polls every 10 ms when idle; draining drops to false only once the queue is
                // found empty.
                if (chunk == null) { draining = false; delay(10); continue }
                draining = true
                // write() blocks while the streaming buffer is full, so `draining`
                // stays true until the chunk has been handed to the track, not
                // merely until it was dequeued.
                output.write(chunk, 0, chunk.size)
            }
        }
    }

    fun enqueue(pcm: ByteArray) { playbackQueue.add(pcm) }

    fun clearPlayback() {
        playbackQueue.clear(); draining = false
        // Pausing before flush makes the track discard audio it already holds; play restarts it
        // for new chunks. Failures are ignored.
        runCatching { track?.pause(); track?.flush(); track?.play() }
    }

    fun stop() {
        // The loops are cancelled before the record and track below are released.
        captureJob?.cancel(); playbackJob?.cancel(); captureJob = null; playbackJob = null
        playbackQueue.clear(); draining = false; inputLevel = 0f
        runCatching { record?.stop() }; runCatching { record?.release() }; record = null
        runCatching { track?.stop() }; runCatching { track?.release() }; track = null
        echoCanceler?.release(); echoCanceler = null; noiseSuppressor?.release(); noiseSuppressor = null
        runCatching { manager.mode = AudioManager.MODE_NORMAL }
    }

    private fun peak(frame: ByteArray): Float {
        var peak = 0
        var index = 0
        while (index + 1 < frame.size) {
            // Samples are little-endian: the low byte is masked to 0..255 and the signed high byte
            // carries the sign. Bytes 0x00, 0x80 give -32768, which maps to 1.0. A trailing odd
            // byte is ignored.
            val sample = abs((frame[index].toInt() and 0xFF) or (frame[index + 1].toInt() shl 8))
            if (sample > peak) peak = sample
            index += 2
        }
        return (peak / 32768f).coerceIn(0f, 1f)
    }

    companion object { private const val INPUT_RATE = 16_000; private const val OUTPUT_RATE = 24_000; private const val INPUT_CHUNK_BYTES = 640 }
}
