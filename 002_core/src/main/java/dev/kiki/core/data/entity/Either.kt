/*
 * Holds either a value or an ErrorModel, and the helpers below read, default, map or fold that
 * result. Failure is typed Either<Nothing>, so one Failure fits any Either<V>, and map passes it
 * through unchanged.
 */
package dev.kiki.core.data.entity

sealed class Either<out V>{
    data class Success<out V>(val value : V) : Either<V>()
    data class Failure(val error : ErrorModel) : Either<Nothing>()
}


fun<V> Either<V>.getOrNull(): V? {
    return when (this) {
        is Either.Failure -> null
        is Either.Success -> value
    }
}

fun<V>Either<V>.getFailureOrNull() : ErrorModel? {
    return when(this){
        is Either.Failure -> error
        is Either.Success<V> -> null
    }
}

fun<V>Either<V>.getFailureOrDefault(default : ErrorModel) : ErrorModel{
    return when(this){
        is Either.Failure -> error
        is Either.Success<V> -> default
    }
}

/**
 * True for any Success, including a Success that holds null.
 */
fun<V>Either<V>.isSuccessful() : Boolean{
    if (this is Either.Success<V>)
        return true
    return false
}

/**
 * True only for a Failure whose error is NotFound. A Success gives false because getFailureOrNull
 * returns null for it.
 */
fun<V> Either<V>.isNotFound():Boolean = when(this.getFailureOrNull()){
    is ErrorModel.NotFound -> true
    else -> false
}


/**
 * A Success holding null also yields default, because getOrNull cannot tell it apart from Failure.
 */
fun <V> Either<V>.getOrDefault(default: V): V {
    return getOrNull() ?: default
}


inline fun<V, V2> Either<V>.map(transform: (V) -> V2): Either<V2> {
    return when (this) {
        is Either.Success -> Either.Success(transform(this.value))
        is Either.Failure -> this
    }
}



inline fun<R, T> Either<T>.fold(ifSuccess : (T) -> R , ifFailure : (ErrorModel) -> R):R{
    return when(this){
        is Either.Success<T> -> ifSuccess(this.value)
        is Either.Failure -> ifFailure(this.error)
    }
}
