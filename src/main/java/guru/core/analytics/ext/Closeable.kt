/*
 * Closes a possibly null Closeable and swallows any Exception that close throws.
 */
package guru.core.analytics.ext

import java.io.Closeable

fun Closeable?.closeQuietly() {
    try {
        this?.close()
    } catch (_: Exception) {
    }
}
