/*
 * Writes each record as its formatted message plus a newline; a null record becomes an empty
 * string.
 */
package guru.core.analytics.log

import java.util.logging.Formatter
import java.util.logging.LogRecord

class EventFormatter : Formatter() {
    override fun format(record: LogRecord?): String {
        if (record == null) {
            return ""
        }
        return "${formatMessage(record)}\n"
    }
}
