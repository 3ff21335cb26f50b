package dev.kiki.core

import android.content.Context
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.model.UpdateInfo

/**
 * This class provides access to the SDK
 */
interface UpdateManager {

    /**
     * starts the update flow
     */
    fun startUpdateFlow(context: Context)

    /**
     * starts the update flow
     * @param shouldShowUi whether to display the default ui or not
     */
    fun startUpdateFlow(context: Context, shouldShowUi: Boolean?)

    /**
     * starts the update flow
     * @param updateInfo an updateInfo object describing the update
     */
    fun startUpdateFlow(context: Context, updateInfo: UpdateInfo)

    /**
     * starts the update flow
     * @param updateInfo an updateInfo object describing the update
     * @param shouldShowUi whether to display the default ui or not
     */
    fun startUpdateFlow(context: Context, updateInfo: UpdateInfo, shouldShowUi: Boolean?)

    /**
     * get the share link
     * @return link to share
     */
    fun getShareLink(): String

    /**
     * registers a listener to get update status callback such as downloading, paused, etc
     * @param updateStateListener an object of your implemented updateStateListener to get notified
     */
    fun registerListener(updateStateListener: UpdateStateListener)

    /**
     * unregisters the listener
     * @param updateStateListener an object of registered updateStateListener
     */
    fun unregisterListener(updateStateListener: UpdateStateListener)

    /**
     * Cancels an on going and in-progress update flow
     */
    fun cancelUpdateFlow()

    /**
     * checks whether the is an update or not
     * @param updateInfoListener object implementing [UpdateInfoListener] interface
     */
    fun checkUpdateInfoStatus(updateInfoListener: UpdateInfoListener)
}
