/*
 * Passes each live client event unchanged to the controller's handle.
 */
package com.ralvolor.agent.voice

private suspend fun VoiceCallController.handleLiveEvent(event: GeminiLiveClient.Event) = handle(event)
