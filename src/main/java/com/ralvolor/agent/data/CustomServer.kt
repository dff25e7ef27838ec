package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

// A non-Hub backend the user connected directly: a URL plus an API key.
@Serializable
data class CustomServer(
    val id: String,
    val name: String,
    val url: String,
    val apiKey: String,
) {
    fun toEntry() = ServerEntry(
        label = name,
        subtitle = url.removePrefix("https://").removePrefix("http://"),
        kind = ServerEntry.Kind.CUSTOM,
        directUrl = url,
        apiKey = apiKey,
        id = "custom-$id",
    )
}
