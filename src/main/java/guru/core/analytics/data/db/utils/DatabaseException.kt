/*
 * Exception carrying a message and an optional cause, used to signal a failed database
 * transaction.
 */
package guru.core.analytics.data.db.utils

class DatabaseException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
