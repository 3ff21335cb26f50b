/*
 * Turns failures of Retrofit calls into ErrorModel values so callers get an Either instead of an
 * exception. safeApiCall runs a suspending call and passes any throwable other than a cancellation
 * to asNetworkException. That function logs the throwable and classifies it: I/O problems become
 * NetworkConnection, HTTP errors go to toErrorModel, ErrorModel instances pass through unchanged,
 * and anything else becomes Server. toErrorModel parses the error body as an ErrorResponseDto and
 * picks a model from its error code.
 */
package dev.kiki.core.extension

import android.accounts.NetworkErrorException
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import dev.kiki.core.data.dto.ErrorResponseDto
import dev.kiki.core.data.entity.Either
import dev.kiki.core.data.entity.ErrorCode
import dev.kiki.core.data.entity.ErrorModel
import dev.kiki.core.data.mapper.toErrorCode
import dev.kiki.core.util.logging.Logger
import retrofit2.HttpException
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * The error body is read once with string(), which consumes it. A response with no error body
 * yields a Server model wrapping an IllegalStateException.
 */
private fun toErrorModel(
    throwable: HttpException
): ErrorModel =
    throwable.response()?.errorBody()?.let {
        try {
            val data = it.string()
            GsonBuilder().create().fromJson(data, ErrorResponseDto::class.java).let { response ->
                when (response.properties?.errorCode) {
                    // The !! calls run only when properties is non-null, because a null properties
                    // makes the when subject null and falls through to else. In that else branch,
                    // unlisted codes become Http, with an empty message and ErrorCode.UNKNOWN when
                    // properties is absent.
                    ErrorCode.NOT_FOUND.value -> ErrorModel.NotFound(response.properties!!.errorMessage)
                    ErrorCode.RATE_LIMIT_EXCEEDED.value -> ErrorModel.RateLimitExceeded(
                        response.properties!!.errorMessage
                    )

                    ErrorCode.FORBIDDEN.value -> ErrorModel.Forbidden(response.properties!!.errorMessage)
                    // An internal-server-error code ignores the body's message and reports fixed
                    // text.
                    ErrorCode.INTERNAL_SERVER_ERROR.value -> ErrorModel.Server(
                        "Internal Server Error",
                        NetworkErrorException("Internal Server Error")
                    )

                    else -> ErrorModel.Http(
                        response.properties?.errorMessage ?: "",
                        response.properties?.let { props ->
                            props.errorCode.toErrorCode()
                        } ?: ErrorCode.UNKNOWN
                    )
                }
            }
        } catch (exception: JsonSyntaxException) {
            // Malformed JSON lands here. I/O, state and cast errors below map to the same Server
            // text.
            ErrorModel.Server(
                "Server Error",
                exception,
            )
        } catch (exception: IOException) {
            ErrorModel.Server("Server Error", exception)
        } catch (exception: IllegalStateException) {
            ErrorModel.Server("Server Error", exception)
        } catch (exception: java.lang.ClassCastException) {
            ErrorModel.Server("Server Error", exception)
        } catch (exception: Exception) {
            // Any other exception, such as one caused by fromJson returning null for an empty
            // body, gets a distinct message.
            ErrorModel.Server(
                "Internal error during parsing error body",
                exception,
            )
        }
    } ?: ErrorModel.Server(
        "Server Error",
        IllegalStateException("response.errorBody() is null"),
    )

/**
 * Runs [call] and wraps its value in [Either.Success], or any thrown error in [Either.Failure];
 * a cancellation of the caller goes on as a cancellation.
 */
suspend inline fun <T> safeApiCall(call: suspend () -> T): Either<T> =
    runCatching<Either<T>> { Either.Success(call()) }
        .getOrElse { if (it is CancellationException) throw it else Either.Failure(asNetworkException(it)) }

/**
 * Checks run top to bottom, so a throwable that is an IOException is reported as a connection
 * problem before the other cases are tried.
 */
fun asNetworkException(throwable: Throwable): ErrorModel {
    // Every throwable is logged as a warning, including those that EnqueueCallback routes through
    // here.
    Logger.w(throwable)
    return when (throwable) {
        is IOException -> ErrorModel.NetworkConnection(
            "No Network Connection",
            throwable,
        )

        is HttpException -> toErrorModel(throwable)
        is ErrorModel -> throwable
        else -> ErrorModel.Server(
            "Server Error",
            throwable,
        )
    }
}
