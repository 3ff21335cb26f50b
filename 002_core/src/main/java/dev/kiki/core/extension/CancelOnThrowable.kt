/*
 * Same adapter for a non-null Throwable handler; the cause is ignored.
 */
package dev.kiki.core.extension

internal class CancelOnThrowable(private val cancellation: CancelCallAction) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        cancellation.invoke()
    }
}
