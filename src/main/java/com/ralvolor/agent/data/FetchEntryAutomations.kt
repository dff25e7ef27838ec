package com.ralvolor.agent.data

/** Fetches one entry's automations. */
internal suspend fun fetchEntryAutomations(entry: ServerEntry): List<Automation> =
    ClusterClient.fetchAutomations(entry)
