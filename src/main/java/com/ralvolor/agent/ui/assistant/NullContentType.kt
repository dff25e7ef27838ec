/*
 * A content-type function that returns null for every item, whatever its value.
 */
package com.ralvolor.agent.ui.assistant

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
