/*
 * Turns a per-item key function into a per-index lookup over items.
 */
package com.ralvolor.agent.ui.assistant

class KeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
