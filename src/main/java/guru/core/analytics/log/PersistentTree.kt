/*
 * A Timber tree that writes log calls to rotating files through java.util.logging. Records whose
 * priority equals PRIORITY_EVENT go to the event logger and are written to event.dat. All other
 * priorities are mapped to WARNING, SEVERE or INFO, then tag-prefixed, trimmed and written to
 * main.log. Both loggers and the shared logs directory are created lazily, so no file is opened
 * until the first matching log call. zipLogs packs that directory into a zip file beside it.
 */
package guru.core.analytics.log

import android.content.Context
import android.os.Environment
import android.util.Log
import guru.core.analytics.utils.ZipUtils
import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger
import timber.log.Timber

class PersistentTree(context: Context, private val debug: Boolean = false) : Timber.Tree() {
    // Custom level used to route event records to the event log
    private val eventLevel = object : Level("EVENT", PRIORITY_EVENT) {}

    companion object {
        /**
         * This value is above every android.util.Log priority, so ordinary Timber calls never take
         * the event route.
         */
        const val PRIORITY_EVENT = 10000
        private const val LOGGER_NAME_MAIN = "main"
        private const val LOGGER_NAME_EVENT = "event"
        private const val LOG_FILE_NAME_MAIN = "main.log"
        private const val LOG_FILE_NAME_EVENT = "event.dat"
        private const val LOGS_DIRECTORY = "guru_analytics/logs"
        /**
         * Each rotated file is capped at 10 * 1024 * 1024 = 10,485,760 bytes.
         */
        private const val FILE_SIZE_IN_BYTE = 10 * 1024 * 1024
        private const val FILE_COUNT_DAILY = 7
        private const val FILE_COUNT_EVENT = 5
    }

    private val resolvedLogsDirectory: File by lazy {
        // External app storage is used only when it is mounted and not removable; otherwise
        // internal files storage is used.
        val base =
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() && !Environment.isExternalStorageRemovable()) {
                context.getExternalFilesDir(null)
            } else {
                context.filesDir
            }
        File(base, LOGS_DIRECTORY).also {
            it.mkdirs()
        }
    }

    private val mainLogger: Logger by lazy {
        val logger = Logger.getLogger(LOGGER_NAME_MAIN)
        val path = resolvedLogsDirectory.path + "/" + LOG_FILE_NAME_MAIN
        runCatching {
            // The handler appends to existing files. If it cannot be created, the logger is still
            // returned, just without a file handler.
            FileHandler(path, FILE_SIZE_IN_BYTE, FILE_COUNT_DAILY, true)
        }.getOrNull()?.let { handler ->
            handler.formatter = MainFormatter()
            // Records also reach the parent (console) handlers only in debug mode.
            logger.useParentHandlers = debug
            logger.addHandler(handler)
        }
        return@lazy logger
    }

    private val eventLogger: Logger by lazy {
        val logger = Logger.getLogger(LOGGER_NAME_EVENT)
        val path = resolvedLogsDirectory.path + "/" + LOG_FILE_NAME_EVENT
        runCatching {
            FileHandler(path, FILE_SIZE_IN_BYTE, FILE_COUNT_EVENT, true)
        }.getOrNull()?.let { handler ->
            handler.formatter = EventFormatter()
            logger.useParentHandlers = debug
            logger.addHandler(handler)
        }
        return@lazy logger
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority == eventLevel.intValue()) {
            eventLogger.log(eventLevel, message)
        } else {
            // WARN maps to WARNING, ERROR and ASSERT map to SEVERE, and VERBOSE, DEBUG and INFO
            // map to INFO.
            val level = when {
                priority == Log.WARN -> Level.WARNING
                priority >= Log.ERROR -> Level.SEVERE
                else -> Level.INFO
            }
            val tagText = if (tag == null) "" else "[$tag] "
            mainLogger.log(level, "$tagText${message.trim()}")
        }
    }

    fun zipLogs(): File? {
        val sdCardEnable = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        if (!sdCardEnable) {
            Timber.w("SD card not mounted.")
            return null
        }

        // The zip is a sibling of the directory, for example .../guru_analytics/logs.zip, so it is
        // not packed into itself.
        val zipFile = File("${resolvedLogsDirectory.path}.zip")
        zipFile.deleteOnExit()
        return if (ZipUtils.zip(resolvedLogsDirectory.absolutePath, zipFile.absolutePath)) {
            zipFile
        } else {
            null
        }
    }
}
