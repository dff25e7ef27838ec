/*
 * Result of MessageParser.parse: the leftover typed text plus its attachment chips.
 */
package com.ralvolor.agent.data

data class ParsedMessage(val text: String, val attachments: List<ParsedAttachment>)
