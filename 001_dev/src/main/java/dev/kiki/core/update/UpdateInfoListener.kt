package dev.kiki.core.update

import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.update.model.UpdateInfo

/**
 * It has two functions
 * [onSuccess] and [onFailure]
 * get update info result for success or failure case in this referring functions
 */
interface UpdateInfoListener {
    /**
     * Callback form of UpdateInfoResult.fold: one method for each of the two result cases.
     */
    fun onSuccess(updateInfo: UpdateInfo)
    fun onFailure(cause: UpdateInfoException)
}
