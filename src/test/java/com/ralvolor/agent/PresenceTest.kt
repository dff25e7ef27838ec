package com.ralvolor.agent

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

class PresenceTest : AppTest() {
    /** Robolectric installs no manifest providers: this creates androidx.startup's before the activity starts, as the platform does. */
    @get:Rule(order = Int.MIN_VALUE)
    val startup = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ralvolor.agent.androidx-startup")
                base.evaluate()
            }
        }
    }

    private fun presence() = Stubs.received("/api/phones/ping").map { "\"online\":true" in it["body"]!!.jsonPrimitive.content }

    @Test
    fun backgroundThenForegroundReportsPresence() {
        signIn()
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Past ProcessLifecycleOwner's stop delay; Compose's idle wait is slow while the activity is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { presence() == listOf(false) }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { presence() == listOf(false, true) }
    }
}
