/*
 * Checks that foreground time is reported as EVENT_FG codes and stored as fg events. This covers
 * the time carried over from the last run, reported at initialize, and then each resume-to-pause
 * span.
 */
package guru.core.analytics

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import guru.core.analytics.TestSupport.context
import guru.core.analytics.TestSupport.storedEvents
import guru.core.analytics.TestSupport.waitFor
import guru.core.analytics.handler.AnalyticsCode
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ForegroundTimeTest {
    @Test
    fun foregroundTimeIsLoggedAsFgEvents() {
        // Time that the previous run had not reported yet.
        TestSupport.preferences().edit().putLong("total_duration_fg_event", 7000).commit()
        val codes = CopyOnWriteArrayList<Pair<Int, String?>>()
        GuruAnalytics.INSTANCE.initialize(context, defaultBaseUrl = "http://127.0.0.1:9/",
            listener = { code, info -> codes.add(code to info) })
        // Checked without waiting: the carried-over 7000 ms is reported before initialize returns.
        assertEquals(AnalyticsCode.EVENT_FG.code to "{\"duration\":7000}", codes.first { it.first == AnalyticsCode.EVENT_FG.code })

        // The process's lifecycle, as its dispatcher reports it on the main thread.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // LifecycleRegistry must be driven on the main thread, which the Robolectric test thread
        // is.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // The expected 45000 ms shows that the span is measured on the clock this shadow advances.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(45))
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)

        // A resume, then a pause 45 s later, gives a duration of 45000, and the code is reported
        // by the time the pause is handled.
        assertTrue(codes.contains(AnalyticsCode.EVENT_FG.code to "{\"duration\":45000}"))
        assertTrue(codes.any { it.first == AnalyticsCode.LIFECYCLE_START.code })
        assertTrue(codes.any { it.first == AnalyticsCode.LIFECYCLE_PAUSE.code })

        // Paused without stopping (another app's dialog on top), then resumed: the paused time is
        // not foreground time, the resumed time is.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(45))
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        // Sorted since order is not checked; three fg rows confirm that the second span counted
        // only its 45 s.
        waitFor("all fg events stored") {
            storedEvents().filter { it.first == "fg" }.map {
                it.third.getAsJsonObject("params").getAsJsonObject("duration")["int_value"].asLong
            }.sorted() == listOf(7000L, 45000L, 45000L)
        }
    }
}
