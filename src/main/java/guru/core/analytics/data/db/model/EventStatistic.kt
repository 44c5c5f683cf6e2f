/*
 * Running event counts: all logged, deleted and uploaded, each starting at zero.
 */
package guru.core.analytics.data.db.model

data class EventStatistic(
    val all: Int = 0,
    val deleted: Int = 0,
    val uploaded: Int = 0
)
