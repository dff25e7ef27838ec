package com.ralvolor.agent.data

/**
 * Ascending by timestampMillis, so the oldest message comes first in merged lists.
 */
class MergeMessagesComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        compareValues(a.timestampMillis, b.timestampMillis)
}
