package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/** One entry inside a directory. */
@Serializable
data class DirectoryEntry(
    val name: String,
    val path: String,
    val isDirectory: Boolean = false
)
