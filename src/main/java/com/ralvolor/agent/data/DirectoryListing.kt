package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/** The contents of a single directory plus its parent path. */
@Serializable
data class DirectoryListing(
    val path: String = "",
    val parent: String? = null,
    val entries: List<DirectoryEntry> = emptyList()
)
