/*
 * Checks, under Robolectric, that every static id in the committed R class still points to the
 * resource that its field names. It reflects over R's nested type classes and asks the
 * application's Resources for each id's type and entry name. It then gathers one line for each
 * field that disagrees.
 */
package com.ralvolor.agent

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /** The committed R.java keeps its ids: each field names the resource of its own type and name. */
    @Test
    fun everyRFieldResolvesToItsResource() {
        val resources = ApplicationProvider.getApplicationContext<Application>().resources
        val wrong = R::class.java.declaredClasses.flatMap { type ->
            type.declaredFields.mapNotNull { field ->
                val id = field.getInt(null)
                // Style names with dots appear in R with underscores, so the dots are put back
                // before comparing; for example, field Theme_App expects style/Theme.App.
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                val expected = type.simpleName + "/" + name
                // An id that Resources can't resolve throws, and runCatching turns that into
                // "missing", so one bad field doesn't stop the scan.
                val actual = runCatching { resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id) }.getOrDefault("missing")
                "${field.name}: $actual".takeIf { actual != expected }
            }
        }
        // Comparing with an empty list makes a failure print every mismatched field at once.
        assertEquals(emptyList<String>(), wrong)
    }
}
