/*
 * Checks how runInTransactionEx turns a TransactionResult into the RxJava Maybe it returns. A
 * success with a value emits that value and keeps the writes. A success without a value, and an
 * ignore result, both complete empty. An error result fails with a DatabaseException whose cause
 * is the given exception.
 */
package guru.core.analytics.data.db.utils

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionsTest {
    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(), GuruAnalyticsDatabase::class.java
    ).allowMainThreadQueries().build()

    @After
    fun close() = database.close()

    @Test
    fun resultsMapToTheMaybe() {
        database.runInTransactionEx<Int> {
            database.eventDao().addEvent(EventEntity("a", "s", "{}", "", 10, 0, 1, "a", 10))
            TransactionResult.obtainSuccessResult(1)
        }.test().assertResult(1)
        // The insert made inside the successful transaction is visible afterwards, so it was
        // committed.
        assertEquals(1, database.eventDao().loadAndMarkUploadEvents(10).size)

        database.runInTransactionEx<Int> { TransactionResult.obtainSuccessResult() }.test().assertResult()
        // assertResult() with no arguments means the Maybe completes without emitting a value.
        database.runInTransactionEx<Int> { TransactionResult.obtainIgnoreResult() }.test().assertResult()

        val cause = IllegalStateException("rolled")
        val error = database.runInTransactionEx<Int> { TransactionResult.obtainErrorResult(cause) }
            .test().assertError(DatabaseException::class.java).errors().single()
        // assertSame requires the very same exception instance as the cause, not an equal one.
        assertSame(cause, error.cause)
    }
}
