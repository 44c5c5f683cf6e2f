/*
 * Holds the Room database of stored events as a process singleton. initialize must run before
 * getInstance, which throws otherwise.
 */
package guru.core.analytics.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import guru.core.analytics.data.db.dao.EventDao
import guru.core.analytics.data.db.model.EventEntity

/**
 * Changing EventEntity's columns needs a higher version and a migration, or Room refuses to open
 * the existing file.
 */
@Database(entities = [EventEntity::class], version = 1, exportSchema = false)
abstract class GuruAnalyticsDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao

    companion object {
        private const val DATABASE_NAME = "guru_analytics.db"

        @Volatile
        private var instance: GuruAnalyticsDatabase? = null

        /**
         * Opens the database once per process; later calls keep the first instance.
         */
        fun initialize(context: Context) {
            if (instance != null) return
            // Double-checked: the volatile read skips the lock once the database is open, and the
            // second check stops two racing callers from each building one.
            synchronized(this) {
                if (instance == null) {
                    // Built with the application context, so a passed Activity is not kept alive.
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        GuruAnalyticsDatabase::class.java,
                        DATABASE_NAME
                    ).build()
                }
            }
        }

        fun getInstance(): GuruAnalyticsDatabase =
            instance ?: throw IllegalStateException("GuruAnalyticsDatabase is not initialized")
    }
}
