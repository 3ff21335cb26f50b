package dev.kiki.core.install.model

import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.update.model.UpdateInfo

/**
 * Sealed, so a when over Success and Failure needs no else branch.
 */
sealed class UpdateInfoResult {
    data class Success(val updateInfo: UpdateInfo) : UpdateInfoResult()
    data class Failure(val cause: UpdateInfoException) : UpdateInfoResult()
}
