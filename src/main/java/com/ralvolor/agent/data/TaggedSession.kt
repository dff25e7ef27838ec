package com.ralvolor.agent.data

/** A session tagged with the server it belongs to. */
data class TaggedSession(val session: AgentSession, val entry: ServerEntry)
