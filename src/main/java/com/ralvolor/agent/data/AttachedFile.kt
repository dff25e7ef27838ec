package com.ralvolor.agent.data

/** A file picked to go with a message. */
class AttachedFile(
    val name: String,
    val mimeType: String,
    val bytes: ByteArray,
)
