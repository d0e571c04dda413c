/*
 * A Handler running on the logger's looper thread that appends each posted line to a log file in
 * the given folder. The date part of the file name is fixed when the handler is built, so a
 * process that runs past midnight keeps writing under its start date. Each message reopens the
 * chosen file for appending and closes it again. A file that did not exist before the write gets
 * SYS_INFO first.
 */
package com.base.log

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.io.File
import java.io.FileWriter
import java.io.IOException

class LogWriteHandler(looper: Looper, private val folder: String, private val maxFileSize: Int) :
    Handler(looper) {

    private val fileName = "log_${Log.getNowStr(Log.yMd)}"

    override fun handleMessage(msg: Message) {
        // Log.println always sends a String here.
        val content = msg.obj as String
        var fileWriter: FileWriter? = null
        val logFile = getLogFile(folder, fileName)
        // Existence is checked before FileWriter creates the file, so the header goes only into
        // new files.
        val fileExisted = logFile.exists()
        try {
            fileWriter = FileWriter(logFile, true)
            if (!fileExisted) writeLog(fileWriter, Log.SYS_INFO)
            writeLog(fileWriter, content)
            fileWriter.flush()
            fileWriter.close()
        } catch (e: IOException) {
            fileWriter?.run {
                try {
                    flush()
                    close()
                } catch (e1: IOException) {
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun writeLog(fileWriter: FileWriter, content: String) {
        fileWriter.append(content)
    }

    /**
     * Creates the folder if needed, then probes suffixes 0, 1, 2 and so on until one is free. It
     * returns the last existing file, or the free one if that file has reached maxFileSize. For
     * example, if _0 and _1 exist and _1 holds 600000 bytes, with the 512000 default, _2 is
     * returned. If no file exists, _0 is returned.
     */
    private fun getLogFile(folderName: String, fileName: String): File {
        val folder = File(folderName)
        if (!folder.exists()) folder.mkdirs()

        var newFileCount = 0
        var newFile = File(folder, "%s_%s.log".format(fileName, newFileCount))
        var existingFile: File? = null

        while (newFile.exists()) {
            existingFile = newFile
            newFile = File(folder, "%s_%s.log".format(fileName, ++newFileCount))
        }

        return existingFile?.let {
            if (it.length() >= maxFileSize) newFile else it
        } ?: newFile
    }
}
