package com.ralvolor.agent.data

import kotlin.text.Regex

/**
 * Parses a submitted user message into the typed query plus the attachment file chips encoded
 * into the message content, so the bubble can render them as chips rather than raw text.
 * Recognised formats:
 *
 *   - Clip backlink: `📎 **<name>** (<size>)`
 *   - Bracket marker: `[Attached: <name> (<size>)]`
 *   - Appended block: `---\nAttached files:\n---\n### <name>` per file
 *
 * When nothing matches, the content is returned trimmed with no attachments.
 */
object MessageParser {
    private val clip = Regex("""📎\s+\*\*(.+?)\*\*\s+\((.+?)\)""")
    private val bracket = Regex("""\[Attached:\s+(.+?)\s+\((.+?)\)]""")
    private val header = Regex("""^###\s+(.+)$""")
    private const val BLOCK_MARKER = "---\nAttached files:\n---"

    fun parse(content: String): ParsedMessage {
        var text = content
        val found = LinkedHashMap<String, ParsedAttachment>()

        // Everything from the marker to the end is cut from the text first, so clip or bracket
        // markers after it are never read.
        val blockStart = text.indexOf(BLOCK_MARKER)
        if (blockStart >= 0) {
            val block = text.substring(blockStart)
            text = text.substring(0, blockStart)
            for (line in block.lineSequence()) {
                header.find(line.trim())?.let { m ->
                    val name = m.groupValues[1]
                    // putIfAbsent keeps the first entry for a name. Block files come first, so a
                    // name also found as a clip keeps a null size.
                    found.putIfAbsent(name, ParsedAttachment(name, null))
                }
            }
        }
        for (re in listOf(clip, bracket)) {
            re.findAll(text).forEach { m ->
                val name = m.groupValues[1]
                found.putIfAbsent(name, ParsedAttachment(name, m.groupValues[2]))
            }
            // Matched markers are removed from the text only after their names and sizes have been
            // collected.
            text = re.replace(text, "")
        }
        return ParsedMessage(text.trim(), found.values.toList())
    }
}
