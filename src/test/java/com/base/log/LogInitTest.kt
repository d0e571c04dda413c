/*
 * Checks that Log reaches logcat before init but saves nothing then, and that a second init is
 * ignored. By default, verbose and debug still reach logcat while only info and above are saved.
 */
package com.base.log

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Log before and at its first init: a JVM of its own, since init counts once. */
@RunWith(RobolectricTestRunner::class)
class LogInitTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun onlyTheFirstInitCountsAndTheDefaultLevelsHold() {
        Log.setDebug(true)
        Log.e("Early", "before init")
        // setDebug(true) lets this reach logcat with no init yet; the file later shows it was
        // never saved.
        assertEquals(listOf("before init"), ShadowLog.getLogsForTag("Early").map { it.msg })

        val app = RuntimeEnvironment.getApplication()
        val folder = File(temp.root, "first").path
        val ignored = File(temp.root, "second")
        Log.init(app, true, folder)
        Log.init(app, false, ignored.path, 1)
        assertEquals(folder, Log.getLogFolderPath())

        Log.v("Lv", "verbose")
        Log.d("Lv", "debug")
        Log.i("Lv", "info")
        assertEquals(listOf("verbose", "debug", "info"), ShadowLog.getLogsForTag("Lv").map { it.msg })
        val log = logFiles().values.single()
        // substringAfter(".") cuts the stamp through its seconds, and drop(4) removes the three
        // millisecond digits and the space: "…05.678 INFO/Lv: info" becomes "INFO/Lv: info".
        assertEquals(listOf("INFO/Lv: info"), log.lines().filter { "/Lv: " in it }.map { it.substringAfter(".").drop(4) })
        assertFalse(log.contains("before init"))
        assertFalse(ignored.exists())
    }
}
