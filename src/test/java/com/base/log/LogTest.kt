/*
 * Exercises Log through one shared init: the writer thread and folder, the file name with its
 * single header, line format, automatic tags, stack traces, the separate save and logcat levels,
 * and time strings. logFiles, shared by the other test classes, drains the writer before reading.
 * setUp resets levels and debug each time, since tests change them and the object keeps them.
 */
package com.base.log

import android.os.HandlerThread
import android.util.Log.ERROR
import android.util.Log.VERBOSE
import android.util.Log.WARN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Waits until the "Log_Handler" thread has written every record sent so far, then reads each log file by name. */
fun logFiles(): Map<String, String> {
    // first throws if no init has started the writer yet.
    val writer = Thread.getAllStackTraces().keys.first { it.name == "Log_Handler" } as HandlerThread
    // Robolectric holds queued writes until idle runs them; without this, files are read before
    // records land.
    shadowOf(writer.looper).idle()
    return File(Log.getLogFolderPath()).listFiles()!!.associate { it.name to it.readText() }.toSortedMap()
}

/** Log with the defaults, as an app's start calls it; the object keeps this state for the whole class. */
@RunWith(RobolectricTestRunner::class)
class LogTest {
    private val time = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}"

    companion object {
        /**
         * Stays set across this class's tests, so Log.init runs only in the first.
         */
        var defaultFolder: String? = null
    }

    @Before
    fun setUp() {
        if (defaultFolder == null) {
            val app = RuntimeEnvironment.getApplication()
            Log.init(app)
            defaultFolder = "${app.getExternalFilesDir(null)!!.absolutePath}/log"
        }
        Log.setLogSaveLevel(VERBOSE)
        Log.setLogcatLevel(VERBOSE)
        Log.setDebug(false)
    }

    private fun log() = logFiles().values.single()

    /**
     * (?m) anchors ^ and $ per line, so the record must fill the rest of a line after the stamp.
     */
    private fun assertLine(log: String, record: String) =
        assertTrue(record, Regex("(?m)^$time ${Regex.escape(record)}$").containsMatchIn(log))

    @Test
    fun initStartsTheWriterInTheExternalFilesFolder() {
        assertTrue(Thread.getAllStackTraces().keys.any { it.name == "Log_Handler" && it.isAlive })
        assertEquals(defaultFolder, Log.getLogFolderPath())
        assertTrue(Log.SYS_INFO.startsWith("VERSION.RELEASE:["))
        assertTrue(Log.SYS_INFO.endsWith("]\n\n"))
    }

    @Test
    fun eachRecordIsOneLineUnderASingleHeader() {
        Log.v("Tag", "to v")
        Log.d("Tag", "to d")
        Log.i("Tag", "to i")
        // The break is saved as " <br> ", keeping one record per line.
        Log.w("Tag", "first\nsecond")
        // A null message leaves nothing after "Tag: ".
        Log.e("Tag", null as String?)
        val (name, log) = logFiles().entries.single()
        assertEquals("log_${Log.getNowStr(Log.yMd)}_0.log", name)
        assertTrue(log.startsWith(Log.SYS_INFO))
        // Splitting gives one piece more than occurrences, so 2 pieces means exactly one header.
        assertEquals(1, log.split("VERSION.RELEASE:[").size - 1)
        assertLine(log, "VERBOSE/Tag: to v")
        assertLine(log, "DEBUG/Tag: to d")
        assertLine(log, "INFO/Tag: to i")
        assertLine(log, "WARN/Tag: first <br> second")
        assertLine(log, "ERROR/Tag: ")
    }

    class Nested {
        fun log() = Log.i("from nested")
    }

    @Test
    fun autoTagIsTheCallingClassName() {
        Log.v("auto v")
        Log.d("auto d")
        Log.i("auto i")
        Log.w("auto w")
        Log.e("auto e")
        // Both the nested class and the lambda resolve to the outer name, LogTest.
        Nested().log()
        listOf(1).forEach { Log.i("from lambda $it") }
        val log = log()
        listOf("VERBOSE/LogTest: auto v", "DEBUG/LogTest: auto d", "INFO/LogTest: auto i", "WARN/LogTest: auto w",
            "ERROR/LogTest: auto e", "INFO/LogTest: from nested", "INFO/LogTest: from lambda 1").forEach { assertLine(log, it) }
    }

    @Test
    fun stackTraceFollowsTheMessageOnTheSameLine() {
        val tr = IllegalStateException("boom")
        Log.i("with auto tag", tr)
        Log.e("Tag", "with tag", tr)
        Log.w("Tag", tr)
        Log.e(tr)
        val lines = log().lines()
        // The trace follows the message after " <br> "; the forms without a message leave it
        // empty.
        listOf("INFO/LogTest: with auto tag <br> ", "ERROR/Tag: with tag <br> ", "WARN/Tag: ", "ERROR/LogTest: ").forEach { head ->
            assertTrue(head, lines.any { it.contains("$head${IllegalStateException::class.java.name}: boom <br> \tat ") })
        }
    }

    @Test
    fun saveAndLogcatLevelsFilterApartAndLogcatNeedsDebug() {
        Log.setLogSaveLevel(WARN)
        Log.setLogcatLevel(ERROR)
        // Only error passes logcat level ERROR; info also falls below the WARN save level.
        Log.setDebug(true)
        Log.i("Lv", "info")
        Log.w("Lv", "warn")
        Log.e("Lv", "error")
        Log.setDebug(false)
        // With debug off nothing reaches logcat, yet the record is still saved.
        Log.e("Lv", "quiet")
        val log = log()
        assertFalse(log.contains("Lv: info"))
        listOf("WARN/Lv: warn", "ERROR/Lv: error", "ERROR/Lv: quiet").forEach { assertLine(log, it) }
        assertEquals(listOf(ERROR to "error"), ShadowLog.getLogsForTag("Lv").map { it.type to it.msg })
    }

    @Test
    fun nowStrIsTheCurrentTimeInThePattern() {
        val before = System.currentTimeMillis()
        // Parsing back to millis and bounding by two clock reads shows the string is the current
        // time.
        val now = SimpleDateFormat(Log.yMdHmsS, Locale.getDefault()).parse(Log.getNowStr(Log.yMdHmsS))!!.time
        assertTrue(now in before..System.currentTimeMillis())
        assertEquals(SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()), Log.getNowStr(Log.yMd))
    }
}
