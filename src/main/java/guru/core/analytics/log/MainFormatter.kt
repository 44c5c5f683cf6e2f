/*
 * Formats java.util.logging records into single timestamped lines; a null record yields an empty
 * string.
 */
package guru.core.analytics.log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.logging.Formatter
import java.util.logging.LogRecord

class MainFormatter : Formatter() {
    /**
     * Locale.US keeps the timestamp's digits and layout the same under any device locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun format(record: LogRecord?): String {
        if (record == null) {
            return ""
        }
        // One line per record: time, level, message.
        return "${dateFormat.format(Date(record.millis))} ${record.level.name} ${formatMessage(record)}\n"
    }
}
