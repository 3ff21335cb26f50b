/*
 * Models failures as a sealed Throwable hierarchy, so each case can be thrown or carried inside
 * Either.Failure and matched exhaustively with when.
 */
package dev.kiki.core.data.entity

sealed class ErrorModel(override val message : String) : Throwable(message){
    data class NetworkConnection(override val message: String , val throwable : Throwable) : ErrorModel(message)
    data class Server(override val message: String,val throwable: Throwable) : ErrorModel(message)
    /**
     * Http keeps the ErrorCode with the message. NotFound, RateLimitExceeded and Forbidden are
     * separate cases that carry only text.
     */
    data class Http(override val message: String,val errorCode: ErrorCode) : ErrorModel(message)
    data class NotFound(override val message : String) : ErrorModel(message)
    data class RateLimitExceeded(override val message: String) : ErrorModel(message)
    data class Error(override val message: String) : ErrorModel(message)
    data class Forbidden(override val message: String) : ErrorModel(message)
    object UnExpected : ErrorModel("unexpected error")

}
