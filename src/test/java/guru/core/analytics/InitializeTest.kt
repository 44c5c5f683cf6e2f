package guru.core.analytics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.handler.AnalyticsCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    @Test
    fun initializeReportsEachStep() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val codes = mutableListOf<Pair<Int, String?>>()
        GuruAnalytics.INSTANCE.initialize(context, listener = { code, info -> synchronized(codes) { codes.add(code to info) } },
            defaultBaseUrl = "http://127.0.0.1:9/", debug = true)
        val seen = synchronized(codes) { codes.map { it.first } }
        println(codes)
        assertTrue(seen.containsAll((1..9).map { 100 + it }))
        assertTrue(seen.contains(AnalyticsCode.STATE_INITIALIZED.code))
        assertTrue(GuruAnalytics.INSTANCE.isDebug())
        GuruAnalytics.INSTANCE.setDebug(false)
        assertEquals(false, GuruAnalytics.INSTANCE.isDebug())
        println(GuruAnalytics.INSTANCE.snapshotAnalyticsAudit())
    }
}
