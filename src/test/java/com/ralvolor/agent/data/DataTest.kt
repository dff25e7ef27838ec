package com.ralvolor.agent.data

import android.app.Application
import android.os.Looper
import java.time.Duration
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import stubs.Stubs

/** The data layer under the manifest's application, against the stand-ins, without the screen. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class DataTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetStandIns() = Stubs.reset()

    /** Waits for [condition] while the main looper's clock moves on and the stand-ins answer. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            settle()
            if (condition()) return
            if (System.nanoTime() > end) throw AssertionError("Timed out after $timeoutMs ms")
            advance()
            Thread.sleep(10)
        }
    }

    /** Runs before each look at the condition. */
    protected open fun settle() {}

    /** Moves the app's clocks on by 100 ms. */
    protected open fun advance() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() = Stubs.start()
    }
}
