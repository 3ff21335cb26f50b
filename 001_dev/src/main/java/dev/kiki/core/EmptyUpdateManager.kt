/*
 * Implements UpdateManager with methods that do nothing, so it can stand in wherever an
 * UpdateManager is expected without starting, cancelling or checking any update.
 */
package dev.kiki.core

import android.content.Context
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.model.UpdateInfo

/**
 * Every method returns without acting, so registered listeners are never notified and
 * checkUpdateInfoStatus never reaches onSuccess or onFailure.
 */
class EmptyUpdateManager : UpdateManager {
    override fun startUpdateFlow(context: Context) {
    }

    /**
     * The shouldShowUi flag is ignored, whether null, true or false.
     */
    override fun startUpdateFlow(context: Context, shouldShowUi: Boolean?) {
    }

    override fun startUpdateFlow(context: Context, updateInfo: UpdateInfo) {
    }

    override fun startUpdateFlow(context: Context, updateInfo: UpdateInfo, shouldShowUi: Boolean?) {
    }

    override fun getShareLink(): String {
        return ""
    }

    /**
     * The listener is not stored, so registering the same listener twice or unregistering one
     * never registered changes nothing.
     */
    override fun registerListener(updateStateListener: UpdateStateListener) {
    }

    override fun unregisterListener(updateStateListener: UpdateStateListener) {
    }

    override fun cancelUpdateFlow() {
    }

    override fun checkUpdateInfoStatus(updateInfoListener: UpdateInfoListener) {
    }
}
