/*
 * A singleton logger that sends each message to logcat when debugging is on, and appends a
 * one-line, timestamped copy to a file when the message's level is high enough. Every overload
 * ends in the private println, and the tag-less overloads first derive a tag from the caller's
 * stack frame. Writing happens off the caller's thread: init starts a HandlerThread with a
 * LogWriteHandler, and println posts finished lines to it as messages. Until init succeeds, the
 * handler is null, so messages can reach logcat but nothing is saved. init also stores device
 * build details in SYS_INFO, and the handler writes them at the top of each new file.
 */
package com.base.log

import android.content.Context
import android.os.Build
import android.os.HandlerThread
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lite Log
 * By default the log is saved at {external files dir}/log/log_{yyyyMMdd}_{n}.log
 * < MAX_BYTES 512000 > default max file size. A new file is created when the current file's size reaches the max size
 */

object Log {
    const val yMdHmsS:String = "yyyy-MM-dd HH:mm:ss.SSS"

    const val yMd:String = "yyyyMMdd"

    /**
     * Used three ways: to detect multi-line messages, to flatten them, and to end every saved
     * entry.
     */
    private var NEW_LINE:String = System.getProperty("line.separator")
    private const val NEW_LINE_REPLACEMENT = " <br> "
    private const val MAX_BYTES = 512000
    /**
     * With the default of INFO, VERBOSE and DEBUG messages are never written to file unless this
     * is lowered.
     */
    private var saveLevel: Int = android.util.Log.INFO
    /**
     * VERBOSE lets every level through here, but logcat output still also requires isDebug to be
     * true.
     */
    private var logcatLevel: Int = android.util.Log.VERBOSE
    var SYS_INFO:String = ""
    private var handler: LogWriteHandler? = null
    private var isDebug = false
    private var isInited = false
    private var logFolderPath = ""
    /**
     * Frames from these classes are skipped when building the automatic tag, so the tag names the
     * code that called Log rather than Log itself.
     */
    private val fqcnIgnore: List<String> =
        listOf(Log::class.java.name)

    fun getNowStr(sdf: String): String {
        return getTimeStr(sdf)
    }

    /**
     * A new SimpleDateFormat is built on every call, using the default locale.
     */
    private fun getTimeStr(sdf: String, millis: Long = System.currentTimeMillis()): String {
        val format = SimpleDateFormat(sdf, Locale.getDefault())
        return format.format(Date(millis))
    }

    @JvmStatic
    @JvmOverloads
    fun init(context: Context, isDebug:Boolean = false, logFolder:String? = null, maxSize:Int = MAX_BYTES) {
        // Once isInited is true, later calls return at once, so the folder and max size from the
        // first successful call stay fixed. If an exception is thrown before isInited is set, a
        // later call tries again from the start.
        try {
            if (isInited){
                return
            }

            this.isDebug = isDebug
            logFolderPath = logFolder?: "${context.getExternalFilesDir(null)?.absolutePath}/log"
            // A single looper thread handles writes one after another, so entries are appended in
            // the order they were posted.
            val ht =  HandlerThread("Log_Handler")
            ht.start()

            handler = LogWriteHandler(ht.looper, logFolderPath, maxSize)
            val sb = StringBuilder()
            sb.append("VERSION.RELEASE:[" + Build.VERSION.RELEASE)
            sb.append("]\nVERSION.CODENAME:[" + Build.VERSION.CODENAME)
            sb.append("]\nVERSION.INCREMENTAL:[" + Build.VERSION.INCREMENTAL)
            sb.append("]\nBOARD:[" + Build.BOARD)
            sb.append("]\nDEVICE:[" + Build.DEVICE)
            sb.append("]\nDISPLAY:[" + Build.DISPLAY)
            sb.append("]\nFINGERPRINT:[" + Build.FINGERPRINT)
            sb.append("]\nHOST:[" + Build.HOST)
            sb.append("]\nMANUFACTURER:[" + Build.MANUFACTURER)
            sb.append("]\nMODEL:[" + Build.MODEL)
            sb.append("]\nPRODUCT:[" + Build.PRODUCT)
            sb.append("]\nTAGS:[" + Build.TAGS)
            sb.append("]\nTYPE:[" + Build.TYPE)
            sb.append("]\nUSER:[" + Build.USER + "]\n\n")
            // This is assigned before the handler can receive any message from println, because
            // the handler is only used after init returns.
            SYS_INFO = sb.toString()
            isInited = true
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun setLogSaveLevel(level: Int) {
        Log.saveLevel = level
    }

    @JvmStatic
    fun setLogcatLevel(level: Int) {
        Log.logcatLevel = level
    }

    @JvmStatic
    fun setDebug(isDebug: Boolean) {
        this.isDebug = isDebug
    }

    //Auto Log Tag
    @JvmStatic
    fun v(msg: String?) {
        v(getAutoTag(), msg)
    }

    @JvmStatic
    fun v(msg: String, tr: Throwable?) {
        v(getAutoTag(), msg, tr)
    }

    @JvmStatic
    fun d(msg: String?) {
        d(getAutoTag(), msg)
    }

    @JvmStatic
    fun d(msg: String, tr: Throwable?) {
        d(getAutoTag(), msg, tr)
    }

    @JvmStatic
    fun i(msg: String?) {
        i(getAutoTag(), msg)
    }

    @JvmStatic
    fun i(msg: String, tr: Throwable?) {
        i(getAutoTag(), msg, tr)
    }

    @JvmStatic
    fun w(msg: String?) {
        w(getAutoTag(), msg)
    }

    @JvmStatic
    fun w(tr: Throwable?) {
        w(getAutoTag(), tr)
    }

    @JvmStatic
    fun e(msg: String?) {
        e(getAutoTag(), msg)
    }

    @JvmStatic
    fun e(tr: Throwable?) {
        e(getAutoTag(), tr)
    }

    @JvmStatic
    fun v(tag: String?, msg: String?) {
        println(android.util.Log.VERBOSE, tag, msg ?: "")
    }

    @JvmStatic
    fun v(tag: String?, msg: String, tr: Throwable?) {
        println(android.util.Log.VERBOSE, tag, "$msg\n${android.util.Log.getStackTraceString(tr)}")
    }

    @JvmStatic
    fun d(tag: String?, msg: String?) {
        println(android.util.Log.DEBUG, tag, msg ?: "")
    }

    @JvmStatic
    fun d(tag: String?, msg: String, tr: Throwable?) {
        println(android.util.Log.DEBUG, tag, "$msg\n${android.util.Log.getStackTraceString(tr)}")
    }

    @JvmStatic
    fun i(tag: String?, msg: String?) {
        println(android.util.Log.INFO, tag, msg ?: "")
    }

    @JvmStatic
    fun i(tag: String?, msg: String, tr: Throwable?) {
        println(android.util.Log.INFO, tag, "$msg\n${android.util.Log.getStackTraceString(tr)}")
    }

    @JvmStatic
    fun w(tag: String?, msg: String?) {
        println(android.util.Log.WARN, tag, msg ?: "")
    }

    @JvmStatic
    fun w(tag: String?, msg: String, tr: Throwable?) {
        println(android.util.Log.WARN, tag, "$msg\n${android.util.Log.getStackTraceString(tr)}")
    }

    @JvmStatic
    fun w(tag: String?, tr: Throwable?) {
        println(android.util.Log.WARN, tag, android.util.Log.getStackTraceString(tr))
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
        println(android.util.Log.ERROR, tag, msg ?: "")
    }

    @JvmStatic
    fun e(tag: String?, msg: String, tr: Throwable?) {
        println(android.util.Log.ERROR, tag, "$msg\n${android.util.Log.getStackTraceString(tr)}")
    }

    @JvmStatic
    fun e(tag: String?, tr: Throwable?) {
        println(android.util.Log.ERROR, tag, android.util.Log.getStackTraceString(tr))
    }

    private fun println(level: Int, tag: String?, message: String) {
        // The logcat output and the file output are gated independently. With the defaults and
        // isDebug false, i() writes only to file. With isDebug true, d() goes only to logcat,
        // because DEBUG is below the INFO save level.
        if (isDebug && level >= logcatLevel) {
            android.util.Log.println(level, tag, message)
        }

        if (level >= saveLevel) {
            // The handler is copied to a local so it can be smart-cast and cannot change between
            // the null check and its use.
            val handlerLocal = handler
            if (handlerLocal != null) {
                val sb = StringBuilder()
                // The entry is laid out as timestamp, space, level name, "/", tag, ": ", message.
                sb.append(getNowStr(yMdHmsS))
                    .append(" ")
                    .append(logLevel(level))
                    .append("/")
                    .append(tag ?: "")

                // Messages that span lines, such as those carrying stack traces, have each
                // separator replaced by " <br> ", so each entry takes exactly one line in the
                // file.
                if (message.contains(NEW_LINE)) {
                    sb.append(": ")
                        .append(message.replace(NEW_LINE, NEW_LINE_REPLACEMENT))
                } else {
                    sb.append(": ")
                        .append(message)
                }

                sb.append(NEW_LINE)

                // The message's what field carries the level and obj carries the finished line;
                // the handler reads only obj.
                val msgObj = handlerLocal.obtainMessage(level, sb.toString())
                handlerLocal.sendMessage(msgObj)
            }
        }
    }


    /**
     * Maps the android.util.Log priority constants to names; any other value becomes "UNKNOWN".
     */
    private fun logLevel(value: Int): String {
        when (value) {
            android.util.Log.VERBOSE -> return "VERBOSE"
            android.util.Log.DEBUG -> return "DEBUG"
            android.util.Log.INFO -> return "INFO"
            android.util.Log.WARN -> return "WARN"
            android.util.Log.ERROR -> return "ERROR"
            android.util.Log.ASSERT -> return "ASSERT"
            else -> return "UNKNOWN"
        }
    }

    /**
     * Takes the stack of a fresh Throwable and picks the first frame whose class is not in
     * fqcnIgnore. That frame is the caller of the public v/d/i/w/e method.
     */
    private fun getAutoTag(): String {
        return Throwable().stackTrace
            .first {
                !fqcnIgnore.contains(it.className)
            }
            .run {
                createStackElementTag(this)
            }
    }


    /**
     * The tag is cut to the simple class name and then cut at the first "$". For example,
     * com.app.MainActivity$onCreate$1 becomes MainActivity.
     */
    private fun createStackElementTag(element: StackTraceElement): String {
        var tag = element.className
        tag = tag.substringAfterLast('.')
        tag = tag.substringBefore("$")
        // Below API 26, a name longer than 23 characters is cut to its first 23. From API 26 on,
        // the full name is kept.
        if (tag.length > MAX_TAG_LENGTH && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return tag.substring(0, MAX_TAG_LENGTH)
        }
        return tag
    }

    private const val MAX_TAG_LENGTH = 23

    @JvmStatic
    fun getLogFolderPath(): String {
        return logFolderPath
    }
}
