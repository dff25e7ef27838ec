package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/**
 * Response to a presign request: the presigned [url], the object [key], and
 * the optional HTTP [method] the URL expects.
 */
@Serializable
data class PresignResponse(
    val url: String,
    val key: String,
    val method: String? = null,
)
