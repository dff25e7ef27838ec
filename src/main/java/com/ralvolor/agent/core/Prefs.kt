/*
 * Keeps typed app settings in one private SharedPreferences file, reached through a process-wide
 * singleton. install() has to run first: it saves the application context and opens the store, and
 * every getter and put goes through store(), which throws until then. Doubles are written and read
 * as long bits, and string lists are flattened into a single joined string.
 */
package com.ralvolor.agent.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

object Prefs {

    private const val NAME = "imake_android_settings"

    @SuppressLint("StaticFieldLeak") // holds application context only
    lateinit var appContext: Context
        private set

    /**
     * Volatile so that a store opened by install() on one thread is visible to readers on other
     * threads.
     */
    @Volatile private var prefs: SharedPreferences? = null

    fun install(context: Context) {
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    /**
     * Calling any accessor before install() ends here with an IllegalStateException.
     */
    private fun store(): SharedPreferences = prefs ?: error("Prefs.install() was never called")

    fun string(key: String, default: String = ""): String =
        store().getString(key, default) ?: default

    /**
     * A stored empty string comes back as null, the same as a missing key.
     */
    fun stringOrNull(key: String): String? = store().getString(key, null)?.takeIf { it.isNotEmpty() }

    fun bool(key: String, default: Boolean = false): Boolean = store().getBoolean(key, default)

    fun int(key: String, default: Int = 0): Int = store().getInt(key, default)

    fun long(key: String, default: Long = 0L): Long = store().getLong(key, default)

    // Doubles are stored as their raw long bits.
    fun double(key: String, default: Double = 0.0): Double =
        java.lang.Double.longBitsToDouble(store().getLong(key, java.lang.Double.doubleToRawLongBits(default)))

    /**
     * A missing key gives an empty list, and empty entries are dropped, so blank items put in are
     * not returned.
     */
    fun stringList(key: String): List<String> {
        val raw = store().getString(key, null) ?: return emptyList()
        return raw.split(*charArrayOf()).filter { it.isNotEmpty() }
    }

    /**
     * Every put uses apply(), which updates the in-memory store at once and writes to disk in the
     * background.
     */
    fun put(key: String, value: String) = store().edit().putString(key, value).apply()
    fun put(key: String, value: Boolean) = store().edit().putBoolean(key, value).apply()
    fun put(key: String, value: Int) = store().edit().putInt(key, value).apply()
    fun put(key: String, value: Long) = store().edit().putLong(key, value).apply()
    /**
     * Stored as raw long bits so that double() can read it back.
     */
    fun put(key: String, value: Double) =
        store().edit().putLong(key, java.lang.Double.doubleToRawLongBits(value)).apply()

    fun putStringList(key: String, value: List<String>) =
        store().edit().putString(key, value.joinToString(RECORD_SEPARATOR)).apply()

    fun remove(key: String) = store().edit().remove(key).apply()
    fun contains(key: String): Boolean = store().contains(key)

    private const val RECORD_SEPARATOR = ""
}
