/*
 * Tests EventDao on an in-memory Room database that allows main-thread queries, so no offMain is
 * needed. loadAndMarkUploadEvents takes unmarked rows by lowest priority and then oldest
 * createdAt, up to the limit, and marks the rows it returns. updateEventDefault clears a mark.
 * deleteEvents removes only the rows it is given. deleteExpiredEvents deletes older rows and
 * resets the remaining marks.
 */
package guru.core.analytics.data.db

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import guru.core.analytics.data.db.model.EventEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventDaoTest {
    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(), GuruAnalyticsDatabase::class.java
    ).allowMainThreadQueries().build()
    private val dao = database.eventDao()

    private fun row(id: String, priority: Int, createdAt: Long, uploading: Int = 0) =
        EventEntity(id, "s", "{}", "", priority, uploading, createdAt, id, 10)

    @After
    fun close() = database.close()

    @Test
    fun loadTakesLowestPriorityThenOldestAndMarksThem() {
        // "busy" already has uploading 1, so it is never taken, although it is the oldest row and
        // has priority 0.
        dao.addEvents(listOf(row("late", 10, 300), row("early", 10, 100), row("urgent", 0, 200), row("busy", 0, 50, 1)))

        // Limit 2 over the unmarked rows: urgent (priority 0) comes first, then early (priority
        // 10, created at 100) ahead of late (created at 300).
        assertEquals(listOf("urgent", "early"), dao.loadAndMarkUploadEvents(2).map { it.id })
        // Marked rows are not taken again until their mark is cleared.
        assertEquals(listOf("late"), dao.loadAndMarkUploadEvents(10).map { it.id })
        assertEquals(emptyList<String>(), dao.loadAndMarkUploadEvents(10).map { it.id })

        // Passing a row with uploading 0 and the same id clears the mark, so "early" can be taken
        // again.
        dao.updateEventDefault(listOf(row("early", 10, 100)))
        assertEquals(listOf("early"), dao.loadAndMarkUploadEvents(10).map { it.id })
    }

    @Test
    fun deleteRemovesOnlyTheGivenRows() {
        dao.addEvent(row("a", 10, 1))
        dao.addEvent(row("b", 10, 2))
        dao.deleteEvents(listOf(row("a", 10, 1)))
        assertEquals(listOf("b"), dao.loadAndMarkUploadEvents(10).map { it.id })
    }

    @Test
    fun expiryDeletesOlderRowsAndResetsMarks() {
        dao.addEvents(listOf(row("old", 10, 99, 1), row("edge", 10, 100, 1), row("new", 10, 200)))

        // With a cutoff of 100, old (99) is deleted. edge (created at exactly 100) is kept and its
        // mark is reset, which gives (1 deleted, 1 reset). The next load marks edge and new, so a
        // second call gives (0, 2).
        assertEquals(1 to 1, dao.deleteExpiredEvents(100))
        assertEquals(listOf("edge", "new"), dao.loadAndMarkUploadEvents(10).map { it.id })
        assertEquals(0 to 2, dao.deleteExpiredEvents(100))
    }
}
