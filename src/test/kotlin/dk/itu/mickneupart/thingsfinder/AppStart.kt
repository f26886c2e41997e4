package dk.itu.mickneupart.thingsfinder

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the README's start command. It starts the stand-in bridge, then the launcher
 * activity under Robolectric, and prints the rows that the light list then shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        TestHost.resetSingletons()
        val bridge = TestHost.startBridge()
        try {
            val activity = TestHost.launchApp().get()
            TestHost.waitFor("the light list") { TestHost.rows(activity).isNotEmpty() }
            TestHost.rows(activity).forEach { println("light: $it") }
        } finally {
            bridge.stop()
        }
    }
}
