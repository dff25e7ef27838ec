/*
 * Turns chat text written in a Markdown-like syntax into styled Compose text. parseMarkdown reads
 * the lines once and groups them into MarkdownBlock values, using headingLevel and orderedPrefix
 * to tell line kinds apart. MarkdownText keeps that list for each input string and draws each
 * block as its own element in a spaced column. Headings, list items, quotes and paragraphs then
 * pass through inlineMarkdown, which scans the characters and recurses into bold and italic
 * content, while code blocks are shown verbatim.
 */
package com.ralvolor.agent.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvolor.agent.ui.theme.IMakeColors

/** One parsed block of Markdown-flavored text (headings, lists, code, quotes). */
private sealed interface MarkdownBlock {
    /**
     * level comes from headingLevel, so it is 1 to 6; text has the hashes removed but may still
     * hold inline markers.
     */
    data class Heading(val level: Int, val text: String) : MarkdownBlock
    /**
     * ordinal is nullable, so an item may carry no number; indent is stored apart from text.
     */
    data class Bullet(val text: String, val indent: Int, val ordinal: Int?) : MarkdownBlock
    /**
     * language is whatever follows the opening fence, possibly empty; code keeps the inner lines
     * untrimmed, joined with newlines.
     */
    data class Code(val language: String, val code: String) : MarkdownBlock
    data class Paragraph(val text: String) : MarkdownBlock
    data class Quote(val text: String) : MarkdownBlock
}

/**
 * Renders Markdown-flavored [text]: `#` headings, `-`/`*`/`+` bullets and `1.` numbered items,
 * fenced code, `>` quotes and paragraphs, with inline **bold**, *italic* and `code`.
 */
@Composable
fun MarkdownText(text: String, modifier: Modifier = Modifier) {
    // Keyed on text, so the parse reruns only when the string changes, not on every recomposition.
    val blocks = remember(text) { parseMarkdown(text) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (block in blocks) {
            // Heading sizes are 20sp for level 1, 18sp for level 2 and 16sp for levels 3 to 6.
            // Bullets indent 14dp per two leading spaces, dividing first: an indent of 4 gives
            // 28dp and an indent of 1 gives 0.
            when (block) {
                is MarkdownBlock.Heading -> Text(
                    inlineMarkdown(block.text),
                    color = IMakeColors.textPrimary,
                    fontSize = when (block.level) { 1 -> 20.sp; 2 -> 18.sp; else -> 16.sp },
                    fontWeight = FontWeight.Bold,
                )
                is MarkdownBlock.Bullet -> Row(
                    Modifier.padding(start = (block.indent / 2 * 14).dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // An ordered item shows its number with a dot, such as `3.`, even when the
                    // source used `3)`; an item with no ordinal shows a bullet dot.
                    Text(
                        block.ordinal?.let { "$it." } ?: "•",
                        color = IMakeColors.textSecondary,
                        fontSize = 14.sp,
                    )
                    Text(inlineMarkdown(block.text), color = IMakeColors.textPrimary, fontSize = 14.sp)
                }
                is MarkdownBlock.Code -> Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(IMakeColors.cardFill)
                        .horizontalScroll(rememberScrollState())
                        .padding(10.dp),
                ) {
                    // With softWrap off inside a horizontal scroll, long code lines scroll
                    // sideways instead of wrapping.
                    Text(
                        block.code,
                        color = IMakeColors.textPrimary,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        softWrap = false,
                    )
                }
                is MarkdownBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
                    // The Row takes its minimum intrinsic height, so this bar's fillMaxHeight
                    // matches the height of the quote text.
                    Box(
                        Modifier
                            .width(3.dp)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(2.dp))
                            .background(IMakeColors.cardStroke),
                    )
                    Text(
                        inlineMarkdown(block.text),
                        modifier = Modifier.padding(start = 10.dp),
                        color = IMakeColors.textSecondary,
                        fontSize = 14.sp,
                        fontStyle = FontStyle.Italic,
                    )
                }
                is MarkdownBlock.Paragraph -> Text(
                    inlineMarkdown(block.text),
                    color = IMakeColors.textPrimary,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/** Splits [text] into blocks, line by line. An unclosed code fence runs to the end. */
private fun parseMarkdown(text: String): List<MarkdownBlock> {
    // At most one of paragraph and quote holds lines at a time, because each branch that adds to
    // one first flushes the other.
    val blocks = mutableListOf<MarkdownBlock>()
    val paragraph = mutableListOf<String>()
    val quote = mutableListOf<String>()

    fun flush() {
        if (paragraph.isNotEmpty()) blocks += MarkdownBlock.Paragraph(paragraph.joinToString(" "))
        if (quote.isNotEmpty()) blocks += MarkdownBlock.Quote(quote.joinToString("\n"))
        paragraph.clear()
        quote.clear()
    }

    // Windows line endings are normalised so that a blank line is not left holding a lone carriage
    // return that would fail the isEmpty check.
    val lines = text.replace("\r\n", "\n").split('\n')
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trimStart()
        val indent = line.length - trimmed.length
        when {
            // The inner loop takes every line up to the next one that starts with ``` after
            // leading spaces, without classifying it, so headings or bullets inside code stay
            // literal.
            trimmed.startsWith("```") -> {
                flush()
                val language = trimmed.removePrefix("```").trim()
                val code = mutableListOf<String>()
                // After the loop, i rests on the closing fence, which the outer loop's final i++
                // skips, or on lines.size when no fence closes the block.
                i++
                while (i < lines.size && !lines[i].trimStart().startsWith("```")) {
                    code += lines[i]
                    i++
                }
                blocks += MarkdownBlock.Code(language, code.joinToString("\n"))
            }
            trimmed.isEmpty() -> flush()
            // `## Setup` gives level 2 and the text `Setup`; `#Setup` has no space, so it becomes
            // paragraph text.
            headingLevel(trimmed) > 0 -> {
                flush()
                val level = headingLevel(trimmed)
                blocks += MarkdownBlock.Heading(level, trimmed.drop(level).trim())
            }
            trimmed.startsWith(">") -> {
                // Adjacent `>` lines build one quote; any pending paragraph is closed first so the
                // two are not merged.
                if (paragraph.isNotEmpty()) flush()
                quote += trimmed.removePrefix(">").trimStart()
            }
            // The marker must be followed by a space, so a line starting `**bold**` or `-1` stays
            // paragraph text.
            trimmed.length > 1 && trimmed[0] in "-*+" && trimmed[1] == ' ' -> {
                flush()
                blocks += MarkdownBlock.Bullet(trimmed.substring(2).trim(), indent, null)
            }
            orderedPrefix(trimmed) != null -> {
                flush()
                val (ordinal, rest) = orderedPrefix(trimmed)!!
                blocks += MarkdownBlock.Bullet(rest, indent, ordinal)
            }
            else -> {
                // A plain line right after a quote ends the quote and starts a new paragraph.
                if (quote.isNotEmpty()) flush()
                paragraph += trimmed.trimEnd()
            }
        }
        i++
    }
    flush()
    return blocks
}

/** 1–6 for a `#` heading line (hashes followed by a space), else 0. */
private fun headingLevel(line: String): Int {
    // `### A` gives 3; `###A` and `####### A` give 0.
    val hashes = line.takeWhile { it == '#' }.length
    return if (hashes in 1..6 && line.length > hashes && line[hashes] == ' ') hashes else 0
}

/** The number and the text of an ordered item such as `2. text` or `2) text`, else null. */
private fun orderedPrefix(line: String): Pair<Int, String>? {
    val digits = line.takeWhile { it.isDigit() }
    // Nine digits at most, so toInt cannot overflow Int; the length check makes sure both
    // characters indexed below exist, so a bare `1.` returns null.
    if (digits.isEmpty() || digits.length > 9 || line.length < digits.length + 2) return null
    if (line[digits.length] !in ".)" || line[digits.length + 1] != ' ') return null
    return digits.toInt() to line.substring(digits.length + 2).trim()
}

/** Applies inline `code`, **bold** and *italic* spans; unmatched markers stay as text. */
private fun inlineMarkdown(text: String): AnnotatedString = buildAnnotatedString {
    // Plain characters are appended one by one and each completed span is skipped over, so
    // code-span content is appended raw and never restyled.
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            c == '`' -> {
                val end = text.indexOf('`', i + 1)
                // indexOf returns -1 when no closing backtick follows, so a lone backtick stays
                // literal.
                if (end > i) {
                    withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = IMakeColors.cardFill)) {
                        append(text.substring(i + 1, end))
                    }
                    i = end + 1
                } else {
                    append(c)
                    i++
                }
            }
            // Tested before the single star, so `**` is read as bold and not as two italic
            // markers.
            text.startsWith("**", i) -> {
                val end = text.indexOf("**", i + 2)
                // At least one character must lie between the markers: for `****`, end is i + 2,
                // so two literal stars are appended and the scan moves on by two.
                if (end > i + 2) {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(inlineMarkdown(text.substring(i + 2, end))) }
                    i = end + 2
                } else {
                    append("**")
                    i += 2
                }
            }
            c == '*' -> {
                val end = text.indexOf('*', i + 1)
                // The star must not be followed by a space, so `2 * 3 * 4` keeps its stars; end >
                // i + 1 also makes sure text[i + 1] exists before it is read.
                if (end > i + 1 && text[i + 1] != ' ') {
                    withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(inlineMarkdown(text.substring(i + 1, end))) }
                    i = end + 1
                } else {
                    append(c)
                    i++
                }
            }
            else -> {
                append(c)
                i++
            }
        }
    }
}
