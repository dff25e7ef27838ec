/*
 * Turns a list index into the content type of the session at that index; an out-of-range index
 * throws.
 */
package com.ralvolor.agent.ui.chat

import com.ralvolor.agent.data.TaggedSession

/** [KeyAt]'s content-type companion. */
internal class ContentTypeAt(
    private val contentType: (TaggedSession) -> Any?,
    private val items: List<TaggedSession>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
