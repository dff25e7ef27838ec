package com.ralvolor.agent.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lenient helpers for RPC result values that may be `null`, an int, a string, or a bool.
 * Anything that is not a primitive of the expected kind yields null instead of throwing.
 */
fun JsonElement?.asStringOrNull(): String? {
    val p = this as? JsonPrimitive ?: return null
    // A JSON `null` is a non-string primitive whose content is the text "null"; a quoted "null"
    // string is kept.
    if (!p.isString && p.content == "null") return null
    return p.content
}

fun JsonElement?.asIntOrNull(): Int? {
    val p = this as? JsonPrimitive ?: return null
    // A JSON null has the content "null", which does not parse, so it yields null. A quoted "42"
    // still yields 42.
    return p.content.toIntOrNull()
}

fun JsonElement?.asBoolOrNull(): Boolean? {
    val p = this as? JsonPrimitive ?: return null
    // Only the exact lowercase "true" and "false" parse, so "True" or "1" yield null.
    return p.content.toBooleanStrictOrNull()
}
