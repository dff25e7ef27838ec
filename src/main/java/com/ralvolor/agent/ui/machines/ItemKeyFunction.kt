/*
 * Maps a list index to the key of the item stored there, so an out-of-range index throws.
 */
package com.ralvolor.agent.ui.machines

class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
