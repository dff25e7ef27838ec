/*
 * Runs the unregister-device request through Http.text, returning its text or any thrown exception
 * as a Result.
 */
package com.ralvolor.agent.data

import com.ralvolor.agent.core.Http
import okhttp3.Request

internal suspend fun unregisterDeviceTokenRequest(request: Request): Result<String> = runCatching {
    Http.text(request, "Unregister device")
}
