/*
 * Carries the outcome of fetching update info as either a Success holding UpdateInfo or a Failure
 * holding its cause.
 */
package dev.kiki.core.install.model

import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.update.model.UpdateInfo

sealed class UpdateInfoResult {
    data class Success(val updateInfo: UpdateInfo) : UpdateInfoResult()
    data class Failure(val cause: UpdateInfoException) : UpdateInfoResult()
}

/**
 * Inline, so the lambdas may return from the caller; exactly one of them runs.
 */
inline fun UpdateInfoResult.fold(
    ifSuccess: (updateInfo: UpdateInfo) -> Unit,
    ifFailure: (cause: UpdateInfoException) -> Unit
) {
    when (this) {
        is UpdateInfoResult.Success -> ifSuccess(this.updateInfo)
        is UpdateInfoResult.Failure -> ifFailure(this.cause)
    }
}
