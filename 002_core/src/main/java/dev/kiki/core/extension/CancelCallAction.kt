/*
 * A callable that runs the optional onCanceled hook first and then cancels the wrapped Retrofit
 * call. EnqueueCallback and the CancelOn adapters invoke it.
 */
package dev.kiki.core.extension

import retrofit2.Call
import retrofit2.Response

internal class CancelCallAction(
    private val call: Call<Any>,
    private val onCanceled: (() -> Unit)?,
    private val onSuccess: ((Response<Any>) -> Unit)?,
    private val map: ((Any) -> Any)?,
    private val onFailure: ((Throwable, Int) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        if (onCanceled != null) {
            onCanceled.invoke()
        }
        call.cancel()
    }
}
