package com.ralvolor.agent.ui.chat

import com.ralvolor.agent.data.TaggedSession

/** Maps a list index to the key of the item at that index. */
internal class KeyAt(
    private val key: (TaggedSession) -> Any,
    private val items: List<TaggedSession>,
) : (Int) -> Any {
    /**
     * An index outside the list throws. Keys must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
