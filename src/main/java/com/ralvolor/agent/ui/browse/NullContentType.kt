package com.ralvolor.agent.ui.browse

/** Content type used when none is given: always null. */
private object NullContentType : (Any?) -> Nothing? { override fun invoke(it: Any?): Nothing? = null }
