package guru.core.analytics.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import guru.core.analytics.data.db.model.EventEntity

@Dao
abstract class EventDao {
    @Insert
    abstract fun addEvent(eventEntity: EventEntity)

    @Insert
    abstract fun addEvents(entities: List<EventEntity>)

    @Delete
    abstract fun deleteEvents(entities: List<EventEntity>)

    /**
     * Takes up to limit rows that are not being uploaded, lowest priority number first, then
     * oldest, and marks them as uploading.
     */
    @Transaction
    open fun loadAndMarkUploadEvents(limit: Int): List<EventEntity> {
        val entities = loadEvents(limit)
        if (entities.isNotEmpty()) {
            markUploading(entities.map { it.id }, 1)
        }
        return entities
    }

    /**
     * Clears the uploading mark of the given rows, so that the next pass takes them again.
     */
    fun updateEventDefault(entities: List<EventEntity>) {
        markUploading(entities.map { it.id }, 0)
    }

    /**
     * Deletes rows created before expiredDt and clears the marks left by an earlier run;
     * returns (deleted, reset).
     */
    @Transaction
    open fun deleteExpiredEvents(expiredDt: Long): Pair<Int, Int> {
        return deleteCreatedBefore(expiredDt) to resetUploading()
    }

    @Query("SELECT * FROM event WHERE uploading = 0 ORDER BY priority ASC, created_at ASC LIMIT :limit")
    protected abstract fun loadEvents(limit: Int): List<EventEntity>

    @Query("UPDATE event SET uploading = :uploading WHERE id IN (:ids)")
    protected abstract fun markUploading(ids: List<String>, uploading: Int): Int

    @Query("DELETE FROM event WHERE created_at < :expiredDt")
    protected abstract fun deleteCreatedBefore(expiredDt: Long): Int

    @Query("UPDATE event SET uploading = 0 WHERE uploading != 0")
    protected abstract fun resetUploading(): Int
}
