/*
 * Plain JVM tests of ZipUtils, without Robolectric. Zipping a folder puts the folder's own name at
 * the top of every entry and keeps nested paths. A single file is stored under its bare name.
 * unzip returns false and writes nothing for an entry whose path climbs out of the target folder.
 */
package guru.core.analytics.utils

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ZipUtilsTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun folderRoundTripsThroughZipAndUnzip() {
        val logs = temp.newFolder("logs")
        File(logs, "a.txt").writeText("alpha")
        File(logs, "sub").mkdir()
        File(logs, "sub/b.txt").writeText("beta")
        val zip = File(temp.root, "logs.zip")

        assertTrue(ZipUtils.zip(logs.path, zip.path))
        val out = File(temp.root, "out")
        assertTrue(ZipUtils.unzip(zip.path, out.path))
        // Output paths start with "logs/" because the zipped folder's name is part of every entry.
        assertEquals("alpha", File(out, "logs/a.txt").readText())
        assertEquals("beta", File(out, "logs/sub/b.txt").readText())
    }

    @Test
    fun singleFileIsZippedUnderItsName() {
        val file = temp.newFile("one.txt").apply { writeText("one") }
        val zip = File(temp.root, "one.zip")
        assertTrue(ZipUtils.zip(file.path, zip.path))
        // Unzipping the single-file archive into "out" gives out/one.txt, with no folder above the
        // file.
        assertTrue(ZipUtils.unzip(zip.path, File(temp.root, "out").path))
        assertEquals("one", File(temp.root, "out/one.txt").readText())
    }

    @Test
    fun entryOutsideTheTargetIsRefused() {
        val zip = File(temp.root, "evil.zip")
        ZipOutputStream(FileOutputStream(zip)).use {
            // "../evil.txt" would resolve one level above "out", which is the temp root.
            it.putNextEntry(ZipEntry("../evil.txt"))
            it.write("x".toByteArray())
        }
        assertFalse(ZipUtils.unzip(zip.path, File(temp.root, "out").path))
        // Besides the false result, no file may appear where the entry pointed.
        assertFalse(File(temp.root, "evil.txt").exists())
    }
}
