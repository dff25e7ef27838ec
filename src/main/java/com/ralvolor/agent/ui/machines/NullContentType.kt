package com.ralvolor.agent.ui.machines

// Default content type for list items: none.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item shares one null content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
