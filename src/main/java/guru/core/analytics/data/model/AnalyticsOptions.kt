package guru.core.analytics.data.model

/**
 * A lower priority number is uploaded first; 0 also starts an upload at once.
 */
data class AnalyticsOptions(val priority: Int = 10)
