/*
 * Seeds the folder with a _0 file over maxSize and a short _1 under today's name. It shows appends
 * go to the highest-numbered file with no new header. Once that file is too big, the next record
 * opens _2, headed by SYS_INFO.
 */
package com.base.log

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Log with a small maxSize over files already there: a JVM of its own, since init counts once. */
@RunWith(RobolectricTestRunner::class)
class LogRollOverTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun appendsToTheNewestFileUntilItReachesMaxSize() {
        val name = "log_${Log.getNowStr(Log.yMd)}"
        File(temp.root, "${name}_0.log").writeText("x".repeat(500))
        File(temp.root, "${name}_1.log").writeText("old\n")
        // _0 already holds 500 bytes against maxSize 200, yet it is left alone; writing resumes in
        // _1.
        Log.init(RuntimeEnvironment.getApplication(), false, temp.root.path, 200)

        Log.i("Roll", "one")
        var files = logFiles()
        assertEquals(2, files.size)
        assertTrue(files.getValue("${name}_1.log").matches(Regex("old\n\\S+ \\S+ INFO/Roll: one\n")))

        // This long line still lands in _1, since the size is checked before a write; only "next"
        // finds _1 too big.
        Log.i("Roll", "x".repeat(200))
        Log.i("Roll", "next")
        files = logFiles()
        assertEquals(3, files.size)
        assertTrue(files.getValue("${name}_1.log").contains("INFO/Roll: xxx"))
        val next = files.getValue("${name}_2.log")
        assertTrue(next.startsWith(Log.SYS_INFO))
        assertTrue(next.endsWith(" INFO/Roll: next\n"))
    }
}
