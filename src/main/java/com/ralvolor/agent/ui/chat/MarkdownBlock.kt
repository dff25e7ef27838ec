package com.ralvolor.agent.ui.chat

/** One parsed block of Markdown-flavored text (headings, lists, code, quotes). */
private sealed interface MarkdownBlock {
    data class Heading(val level: Int, val text: String) : MarkdownBlock
    /**
     * ordinal is nullable, so an item may carry no number; indent is stored apart from text.
     */
    data class Bullet(val text: String, val indent: Int, val ordinal: Int?) : MarkdownBlock
    data class Code(val language: String, val code: String) : MarkdownBlock
    data class Paragraph(val text: String) : MarkdownBlock
    data class Quote(val text: String) : MarkdownBlock
}
