/*
 * Gives event timestamps that can follow server time: initServerTime stores the server time's
 * offset from the monotonic elapsed clock, and eventAt adds that offset to the elapsed clock when
 * it is positive, otherwise it uses the wall clock.
 */
package guru.core.analytics.utils

import android.os.SystemClock
import java.util.Date

object DateTimeUtils {
    const val DAYS_IN_MILLIS = 24 * 60 * 60 * 1000

    private var timeDifference: Long = 0

    fun eventAt(): Long {
        if (timeDifference > 0) {
            return timeDifference + SystemClock.elapsedRealtime()
        }
        return System.currentTimeMillis()
    }

    fun initServerTime(lastServiceTime: Long): Long {
        timeDifference = lastServiceTime - SystemClock.elapsedRealtime()
        return lastServiceTime
    }

    fun now(): Date {
        return Date(System.currentTimeMillis())
    }
}
