package com.ralvolor.agent.ui.browse

/** Content-type lookup derived directly from [items]. */
private class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
