/*
 * Base for log sinks that Logger calls with every message; how logLevel is applied is left to
 * subclasses.
 */
package dev.kiki.core.util.logging

abstract class Writer(val logLevel: Int) {
    abstract fun write(
        priority: Int,
        tag: String?,
        throwable: Throwable?,
        message: String?
    )
}
