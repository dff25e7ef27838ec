/*
 * Turns a per-item content-type function into a per-index one over a fixed list.
 */
package com.ralvolor.agent.ui.assistant

class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
