package com.ralvolor.agent.ui.settings

/**
 * `(index) -> contentType.invoke(items[index])`.
 * Maps an item index to the content type of the item at that index.
 */
class ContentTypeAt(
    private val contentTypeFunction: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside `items` throws; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentTypeFunction(items[index])
}
