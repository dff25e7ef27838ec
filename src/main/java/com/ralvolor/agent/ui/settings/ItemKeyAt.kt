package com.ralvolor.agent.ui.settings

/**
 * `(index) -> key.invoke(items[index])`.
 * Maps an item index to the key of the item at that index.
 */
class ItemKeyAt(
    private val keyFunction: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside `items` throws; the key must be non-null.
     */
    override fun invoke(index: Int): Any = keyFunction(items[index])
}
