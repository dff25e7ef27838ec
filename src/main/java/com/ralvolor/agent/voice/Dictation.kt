package com.ralvolor.agent.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Speech to text for the composer, through the platform [SpeechRecognizer]. Create, start and
 * stop it on the main thread; the caller holds the RECORD_AUDIO permission. [onText] gets the
 * best transcript of each utterance. Call [release] when done.
 */
class Dictation(context: Context, private val onText: (String) -> Unit) {
    private val recognizer = SpeechRecognizer.createSpeechRecognizer(context)

    private val _isListening = MutableStateFlow(false)
    /** True from [start] until the recognizer delivers its result, fails or is stopped. */
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    init {
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                _isListening.value = false
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                if (!text.isNullOrBlank()) onText(text)
            }

            override fun onError(error: Int) {
                _isListening.value = false
            }

            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
    }

    fun start() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        _isListening.value = true
        recognizer.startListening(intent)
    }

    /** Stop listening; what was heard so far still arrives through [onText]. */
    fun stop() {
        recognizer.stopListening()
    }

    fun release() {
        _isListening.value = false
        recognizer.destroy()
    }
}
