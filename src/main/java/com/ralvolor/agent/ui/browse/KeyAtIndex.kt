package com.ralvolor.agent.ui.browse

/** Key for the item at an index, taken from [items]. */
private class KeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
