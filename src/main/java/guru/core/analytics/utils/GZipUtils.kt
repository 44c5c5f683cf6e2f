/*
 * Gzip-compresses trimmed text, encoded as UTF-8, into a byte array; null or blank input yields
 * null.
 */
package guru.core.analytics.utils

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.zip.GZIPOutputStream

internal object GZipUtils {
    @Throws(IOException::class)
    fun compress(str: String?): ByteArray? {
        if (str == null || str.isBlank()) {
            return null
        }
        return try {
            val text = str.trim()
            val bytes = text.toByteArray(Charset.forName("UTF-8"))
            val bos = ByteArrayOutputStream()
            val gos = GZIPOutputStream(bos)
            gos.write(bytes)
            // Closing the stream writes the gzip trailer, so the buffer must be read only after
            // this call.
            gos.close()
            bos.toByteArray()
        } catch (error: IOException) {
            // An IO failure is reported to the event handler as ERROR_ZIP and then rethrown to the
            // caller.
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_ZIP, error.message)
            throw error
        }
    }
}
