package guru.core.analytics.data.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored event; bodyRequest holds the event's JSON as it is uploaded.
 */
@Entity(tableName = "event")
data class EventEntity(
    @PrimaryKey val id: String,
    val session: String,
    @ColumnInfo(name = "body_request") val bodyRequest: String,
    @ColumnInfo(name = "user_id") val userId: String,
    val priority: Int,
    val uploading: Int,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "event_name") val eventName: String,
    val version: Int
)
