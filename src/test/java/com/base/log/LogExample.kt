/*
 * Drives Log as an app would: one init, every level with and without a tag, a broken line and a
 * throwable. Then it prints the folder and every saved file.
 */
package com.base.log

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's example: an app's part, played under Robolectric. It asserts nothing and is kept out of the tests. */
@RunWith(RobolectricTestRunner::class)
class LogExample {
    @Test
    fun run() {
        Log.init(RuntimeEnvironment.getApplication(), true)
        Log.i("Example", "app started")
        Log.d("below the save level, so logcat only")
        Log.w("a message with\na line break")
        Log.e("Example", "something failed", IllegalStateException("example"))
        Log.i("auto tagged")

        // logFiles drains the writer thread first, so the printed text holds every saved record
        // above.
        val files = logFiles()
        println("Log folder: ${Log.getLogFolderPath()}")
        files.forEach { (name, text) -> println("== $name\n$text") }
    }
}
