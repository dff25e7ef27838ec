package com.ralvolor.agent.data

import com.ralvolor.agent.core.Http
import okhttp3.Request

/**
 * Sends the prepared upload request and returns the response body as text.
 */
suspend fun presignAndUploadPart(put: Request): String =
    Http.text(put, "Upload file", true)
