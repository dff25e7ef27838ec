/*
 * Attachment chip with optional size text; its image flag compares the lowercase extension, so
 * dotless names never count.
 */
package com.ralvolor.agent.data

data class ParsedAttachment(val name: String, val size: String?) {
    val isImage: Boolean get() = name.substringAfterLast('.', "").lowercase() in
        setOf("png", "jpg", "jpeg", "gif", "webp", "heic")
}
