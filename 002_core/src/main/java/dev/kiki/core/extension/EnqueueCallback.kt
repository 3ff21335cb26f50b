/*
 * Bridges Retrofit's enqueue callbacks to a suspended coroutine by resuming its continuation with
 * an Either. The fields continuation, cancellation and map are lateinit and must be set before
 * Retrofit calls back. On success, onResponse runs, the body is mapped, and the continuation
 * resumes with Success. Error responses and transport failures run onFailure with a status code
 * and resume with a Failure built by asNetworkException.
 */
package dev.kiki.core.extension

import dev.kiki.core.data.entity.Either
import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class EnqueueCallback : Callback<Any> {
    internal lateinit var continuation: CancellableContinuation<Either<Any>>
    internal lateinit var cancellation: CancelCallAction
    internal var onResponse: ((Response<Any>) -> Unit)? = null
    internal lateinit var map: (Any) -> Any
    internal var onFailure: ((Throwable, Int) -> Unit)? = null

    private fun signalFailure(errorCode: Int, t: Throwable) {
        onFailure?.invoke(t, errorCode)
        // If the coroutine was already cancelled, the onCancellation lambda cancels the call
        // through CancelCallAction.
        continuation.resume(
            Either.Failure(
                asNetworkException(t)
            ),
            onCancellation = { cancellation.invoke() },
        )
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        // 599 stands for a call that failed without an HTTP response
        signalFailure(599, t)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        if (response.isSuccessful) {
            try {
                onResponse?.invoke(response)
                // A null body throws at !!, and the catch turns that into a Failure carrying the
                // response's own success code.
                continuation.resume(
                    Either.Success(
                        map(response.body()!!)
                    ),
                    onCancellation = { cancellation.invoke() },
                )
            } catch (t: Throwable) {
                signalFailure(response.code(), t)
            }
        } else {
            signalFailure(response.code(), HttpException(response))
        }
    }
}
