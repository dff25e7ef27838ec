package com.ralvolor.agent.ui.settings

/** Returns null for any item. */
object NullContentType : (Any?) -> Any? {
    /**
     * `Nothing?` return type: always null, yet fits any `(Any?) -> Any?` slot.
     */
    override fun invoke(item: Any?): Nothing? = null
}
