/*
 * Packs a single file or a whole directory tree into a zip archive and extracts an archive into a
 * target directory, streaming through buffers of BUFFER_SIZE bytes. zip picks the case itself: a
 * file becomes one entry named by its last path segment, and a directory is walked by
 * zipSubFolder, which names each entry by cutting a fixed-length prefix off the file's path. unzip
 * checks every entry's resolved location against the target directory before writing it. Both
 * public methods log a failure and return false instead of throwing.
 */
package guru.core.analytics.utils

import guru.core.analytics.ext.closeQuietly

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import timber.log.Timber

object ZipUtils {
  private const val BUFFER_SIZE = 8192

  /**
   * Splits only on '/', so "logs/a.txt" gives "a.txt" and a path ending in a slash gives an empty
   * string.
   */
  private fun getLastPathComponent(filePath: String): String {
    val segments = filePath.split("/").toTypedArray()
    return if (segments.size == 0)
        ""
    else
        segments[segments.size - 1]
  }

  @Throws(IOException::class)
  private fun zipSubFolder(out: ZipOutputStream, folder: File, basePathLength: Int) {
    // listFiles returns null for an unreadable directory or an I/O error, which is treated here as
    // an empty folder.
    val fileList = folder.listFiles() ?: arrayOf()
    for (file in fileList) {
      if (file.isDirectory) {
        val unmodifiedFilePath = file.path
        val relativePath = unmodifiedFilePath.substring(basePathLength)
        out.putNextEntry(ZipEntry("$relativePath/"))
        zipSubFolder(out, file, basePathLength)
      } else {
        val data = ByteArray(BUFFER_SIZE)
        val unmodifiedFilePath = file.path
        val relativePath = unmodifiedFilePath.substring(basePathLength)
        var stream: FileInputStream? = null
        var origin: BufferedInputStream? = null
        try {
          stream = FileInputStream(unmodifiedFilePath)
          origin = BufferedInputStream(stream, BUFFER_SIZE)
          val entry = ZipEntry(relativePath)
          out.putNextEntry(entry)
          var count: Int
          while (origin.read(data, 0, BUFFER_SIZE).also { count = it } != -1) {
            out.write(data, 0, count)
          }
          out.flush()
        } finally {
          stream.closeQuietly()
          origin.closeQuietly()
        }
      }
    }
  }

  /**
   * @param zipFile
   * @param destPath
   * @return true if unzipped successfully
   */
  fun unzip(
      zipFile: String,
      destPath: String,
  ): Boolean {
    var finalUnzipDir = destPath
    // Entry names are appended to this string directly, so it must end in a separator.
    if (!finalUnzipDir.endsWith("/")) {
      finalUnzipDir += "/"
    }
    val dir = File(finalUnzipDir)
    // Create dir if not exist.
    if (!dir.isDirectory) {
      dir.mkdirs()
    }
    var zipIn: ZipInputStream? = null
    try {
      zipIn = ZipInputStream(
          BufferedInputStream(
              FileInputStream(zipFile), BUFFER_SIZE),
      )
      val canonicalDirPath = dir.canonicalPath
      val canonicalDirPrefix =
          if (canonicalDirPath.endsWith(File.separator)) canonicalDirPath
          else canonicalDirPath + File.separator
      var currentEntry: ZipEntry?
      while (zipIn.nextEntry.also { currentEntry = it } != null) {
        val filePath = finalUnzipDir + currentEntry!!.name
        val currentFile = File(filePath)
        val canonicalFilePath = currentFile.canonicalPath
        // Canonical resolution catches entries such as "../x": with destPath "/data/out" it
        // resolves to "/data/x", which neither equals the directory nor starts with "/data/out/",
        // so the whole unzip stops and returns false. The separator on the prefix keeps a sibling
        // like "/data/outside" from matching.
        if (canonicalFilePath != canonicalDirPath &&
            !canonicalFilePath.startsWith(canonicalDirPrefix)) {
          throw IOException("Entry is outside of the target dir: ${currentEntry!!.name}")
        }
        if (currentEntry!!.isDirectory) {
          // if the current entry is a directory, make the directory
          if (!currentFile.isDirectory) {
            currentFile.mkdirs()
          }
        } else {
          // if the current entry is a file, extract it
          val parentFolder = currentFile.parentFile
          // Parents are created here as well, since an archive may list a file without a preceding
          // entry for its folder.
          if (parentFolder != null && !parentFolder.isDirectory) {
            parentFolder.mkdirs()
          }
          var bos: BufferedOutputStream? = null
          try {
            bos = BufferedOutputStream(
                FileOutputStream(currentFile, false), BUFFER_SIZE,
            )
            val bytesIn = ByteArray(BUFFER_SIZE)
            var read: Int
            while (zipIn.read(bytesIn, 0, BUFFER_SIZE).also { read = it } != -1) {
              bos.write(bytesIn, 0, read)
            }
            bos.flush()
            zipIn.closeEntry()
          } finally {
            bos.closeQuietly()
          }
        }
      }
      // Reached only once every entry is processed; after an IOException, files already written
      // stay on disk.
      return true
    } catch (e: IOException) {
      Timber.e(e, "Unzip exception")
    } finally {
      zipIn.closeQuietly()
    }
    return false
  }

  /**
   * @param sourcePath path of source file
   * @param destFile path of dest file
   */
  fun zip(
      sourcePath: String,
      destFile: String,
  ): Boolean {
    var result = false
    val srcFile = File(sourcePath)
    var origin: BufferedInputStream? = null
    var out: ZipOutputStream? = null
    try {
      out = ZipOutputStream(BufferedOutputStream(FileOutputStream(destFile)))

      // Specify dir that need to be added here:
      if (srcFile.isDirectory) {
        val srcFilePath = srcFile.absolutePath
        out.putNextEntry(ZipEntry("${getLastPathComponent(srcFilePath)}/"))
        // Entries keep the folder's own name: for "/sdcard/logs" the parent "/sdcard" has 7
        // characters, plus 1 for the slash gives 8, so "/sdcard/logs/a.txt" becomes "logs/a.txt".
        // A source with no parent throws here, and the catch turns that into false.
        val basePathLength = srcFile.parent!!.length + 1
        zipSubFolder(out, srcFile, basePathLength)
      } else {
        val data = ByteArray(BUFFER_SIZE)
        origin = BufferedInputStream(FileInputStream(sourcePath), BUFFER_SIZE)
        out.putNextEntry(ZipEntry(getLastPathComponent(sourcePath)))
        var read: Int

        // Read from the input stream, then write to the output stream
        while (origin.read(data, 0, BUFFER_SIZE).also { read = it } != -1) {
          out.write(data, 0, read)
        }
      }
      out.flush()
      // Set only after all data is written and flushed; any exception, not only IOException,
      // leaves it false.
      result = true
    } catch (e: Exception) {
      Timber.e(e, "Zip exception")
    } finally {
      origin.closeQuietly()
      out.closeQuietly()
    }
    return result
  }
}
