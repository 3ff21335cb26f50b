@file:JvmName("UpdateInfoResultKt")

package dev.kiki.core.install.model

import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.update.model.UpdateInfo

/**
 * Calls exactly one of the two lambdas; the when is exhaustive because UpdateInfoResult is sealed.
 */
fun UpdateInfoResult.fold(
    ifSuccess: (updateInfo: UpdateInfo) -> Unit,
    ifFailure: (cause: UpdateInfoException) -> Unit
) {
    when (this) {
        is UpdateInfoResult.Success -> ifSuccess(this.updateInfo)
        is UpdateInfoResult.Failure -> ifFailure(this.cause)
    }
}
