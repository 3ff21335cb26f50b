/*
 * Adapts CancelCallAction to a (Throwable?) handler; the cause is ignored.
 */
package dev.kiki.core.extension

internal class CancelOnNullableThrowable(private val cancellation: CancelCallAction) :
    (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        cancellation.invoke()
    }
}
