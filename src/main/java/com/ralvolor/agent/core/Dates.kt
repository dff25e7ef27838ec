/*
 * Converts date strings to epoch milliseconds and formats milliseconds back as ISO, relative or
 * short local text. parse returns 0 for blank or unreadable input, and ago and shortDateTime
 * return "" for zero or negative millis.
 */
package com.ralvolor.agent.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Dates {
  // Compiled once. SimpleDateFormat is not thread-safe, so every access is
  // synchronized on the formatter.
  private val formats: List<SimpleDateFormat> = listOf(
    "",
    "yyyy-MM-dd'T'HH:mm:ssXXX",
    "",
    "yyyy-MM-dd'T'HH:mm:ss'Z'",
    "yyyy-MM-dd HH:mm:ss",
  ).map { SimpleDateFormat(it, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = true } }

  private val iso = SimpleDateFormat("", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

  fun parse(value: String?): Long {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return 0L
    // Numbers below 100_000_000_000 are read as seconds, so "1700000000" becomes 1_700_000_000_000
    // ms, while a 13-digit value is kept as milliseconds.
    raw.toLongOrNull()?.let { return if (it < 100_000_000_000L) it * 1_000 else it }
    for (format in formats) {
      // The formatters are tried in list order and the first one that parses wins, so their order
      // decides ambiguous input.
      val parsed = synchronized(format) { runCatching { format.parse(raw) }.getOrNull() }
      if (parsed != null) return parsed.time
    }
    return 0L
  }

  fun isoNow(): String = synchronized(iso) { iso.format(Date()) }
  fun iso(millis: Long): String = synchronized(iso) { iso.format(Date(millis)) }

  fun ago(millis: Long, now: Long = System.currentTimeMillis()): String {
    if (millis <= 0L) return ""
    val delta = now - millis
    val future = delta < 0
    // Past and future times share the same buckets, with 30-day months and 365-day years; a delta
    // of 7_200_000 ms is 7200 s, which gives "2" from the hour bucket.
    val seconds = kotlin.math.abs(delta) / 1_000
    val label = when {
      seconds < 45 -> "now"
      seconds < 3_600 -> "${seconds / 60}"
      seconds < 86_400 -> "${seconds / 3_600}"
      seconds < 2_592_000 -> "${seconds / 86_400}"
      seconds < 31_536_000 -> "${seconds / 2_592_000}"
      else -> "${seconds / 31_536_000}"
    }
    return if (label == "now") label else if (future) "" + label else label + ""
  }

  fun shortDateTime(millis: Long): String {
    if (millis <= 0) return ""
    // Creating a new formatter on each call means it needs no lock; it uses the device's locale
    // and time zone.
    return SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date(millis))
  }
}
