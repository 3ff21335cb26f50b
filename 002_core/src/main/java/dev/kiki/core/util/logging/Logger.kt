/*
 * Fans each log call out to every registered Writer, in registration order. Logging before setup
 * reaches no writer and does nothing.
 */
package dev.kiki.core.util.logging

object Logger {
    private val writers: MutableList<Writer> = mutableListOf()

    fun setup(vararg writer: Writer) {
        // Appends rather than replaces, so registering the same writer twice makes it receive each
        // message twice.
        synchronized(writers) { writers.addAll(writer) }
    }

    /**
     * Passes the priority through unfiltered; any comparison with a writer's logLevel is left to
     * that Writer.
     */
    fun log(priority: Int, tag: String?, throwable: Throwable?, message: String?) {
        writers.forEach {
            it.write(priority, tag, throwable, message)
        }
    }

    /**
     * Priorities rise with verbosity, from OFF at 0 to VERBOSE at 5.
     */
    const val OFF = 0
    const val ERROR = 1
    const val WARNING = 2
    const val INFO = 3
    const val DEBUG = 4
    const val VERBOSE = 5

    fun e(throwable: Throwable) = log(ERROR, null, throwable, null)

    fun w(throwable: Throwable) = log(WARNING, null, throwable, null)

    fun i(message: String, throwable: Throwable? = null, tag: String? = null) =
        log(INFO, tag, throwable, message)

    fun d(message: String, throwable: Throwable? = null, tag: String? = null) =
        log(DEBUG, tag, throwable, message)

    fun d(message: String) = d(message, null, null)

    fun v(message: String, throwable: Throwable? = null, tag: String? = null) =
        log(VERBOSE, tag, throwable, message)

    // Intentionally a no-op.
    fun fastDebugLog(message: String) {
    }
}
