package com.ralvolor.agent.ui.chat

/** Default content type: none for every item. */
internal object NullContentType : (Any) -> Nothing? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any): Nothing? = null
}
