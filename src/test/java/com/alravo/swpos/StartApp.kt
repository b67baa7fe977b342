/*
 * The start command. It is a start, not a test: it checks nothing, and its name keeps it out of
 * surefire's default includes, so `mvn test` does not run it. It starts the backend stand-in with
 * its seed in-process, points the app's host settings at it, reports the device online, launches
 * MainActivity under Robolectric (the app's host here) through the real manifest and
 * SwposApplication, lets the app run for a few seconds and writes what the screen shows to
 * target/start/screen.png.
 *
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dswpos.start.seconds=8] [-Dswpos.stubs.seed=FILE]
 */
package com.alravo.swpos

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.alravo.swpos.stubs.BackendStandIn
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
class StartApp {
    // The compose test clock paces the frames (Robolectric's own vsync would spin on the splash's
    // endless progress animation); a standard dispatcher resumes the screens' coroutines on the
    // main thread after their IO work, as the app's main dispatcher does.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun start() {
        val backend = BackendStandIn.start()
        backend.applySystemProperties()
        println("Backend stand-in: ${backend.url} (store ${backend.state.subdomain}, key ${backend.state.apiKey})")
        setOnline(true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Real time for the app's network calls; the compose clock drives its frames and delays.
            val end = System.currentTimeMillis() + 1000 * (System.getProperty("swpos.start.seconds")?.toLongOrNull() ?: 6)
            while (System.currentTimeMillis() < end) {
                compose.mainClock.advanceTimeBy(100)
                compose.waitForIdle()
                Thread.sleep(20)
            }
            scenario.onActivity { println("Screen: ${shot(it, "screen", File("target/start")).absolutePath}") }
        }
        backend.close()
    }
}
