package dev.kiki.core.util.logging

import android.util.Log

/**
 * Writes to logcat every message whose priority is at most [logLevel], e.g. level WARNING keeps
 * errors and warnings and drops the rest.
 */
class LogcatWriter(logLevel: Int) : Writer(logLevel) {

    override fun write(priority: Int, tag: String?, throwable: Throwable?, message: String?) {
        if (priority == Logger.OFF || priority > logLevel) return
        val logPriority = when (priority) {
            Logger.ERROR -> Log.ERROR
            Logger.WARNING -> Log.WARN
            Logger.INFO -> Log.INFO
            Logger.DEBUG -> Log.DEBUG
            else -> Log.VERBOSE
        }
        val text = listOfNotNull(message, throwable?.let(Log::getStackTraceString)).joinToString("\n")
        Log.println(logPriority, tag ?: DEFAULT_TAG, text)
    }

    private companion object {
        const val DEFAULT_TAG = "KikiCore"
    }
}
