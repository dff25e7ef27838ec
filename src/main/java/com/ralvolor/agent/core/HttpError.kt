/*
 * IOException carrying the HTTP status and a body snippet; status 402 marks an exceeded quota.
 */
package com.ralvolor.agent.core

import java.io.IOException

class HttpError(
  val status: Int,
  val bodySnippet: String,
  message: String,
) : IOException(message) {
  val isQuotaExceeded: Boolean get() = status == 402
}
