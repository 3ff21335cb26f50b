package dev.kiki.core.install.model

import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.update.model.UpdateInfo

/**
 * Exactly two cases, so a when over the result needs no else branch.
 */
sealed class UpdateInfoResult {
    data class Success(val value: UpdateInfo) : UpdateInfoResult()
    data class Failure(val cause: UpdateInfoException) : UpdateInfoResult()
}

/**
 * Runs exactly one of the two lambdas. Being inline, the lambdas may return from the calling
 * function.
 */
inline fun UpdateInfoResult.fold(
    ifSuccess: (UpdateInfo) -> Unit,
    ifFailure: (UpdateInfoException) -> Unit
) = when (this) {
    is UpdateInfoResult.Success -> ifSuccess(value)
    is UpdateInfoResult.Failure -> ifFailure(cause)
}
