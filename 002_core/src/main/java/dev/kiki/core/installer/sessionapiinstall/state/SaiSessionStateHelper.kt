/*
 * Turns system package-installer session events into SessionState values and passes them to the
 * function given at construction. One callback object, built once, relays only session creation
 * and finish. Each event looks up the session's package name before dispatching. Register before
 * expecting events, and unregister through the same helper to detach that callback.
 */
package dev.kiki.core.installer.sessionapiinstall.state

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi
import dev.kiki.core.installer.sessionapiinstall.PackageInstallerSessionCallback
import dev.kiki.core.installer.sessionapiinstall.PackageInstallerSessionUtils
import dev.kiki.core.installer.sessionapiinstall.model.SessionState

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class SaiSessionStateHelper(
   private val context: Context,
   private val packageInstallerSessionUtils: PackageInstallerSessionUtils,
   private val dispatchCallbackFunc: (sessionId: Int, sessionState: SessionState) -> Unit
) {

    /**
     * Built once so that register and unregister pass the same instance; unregistering a different
     * object would leave this one attached.
     */
    private val sessionCallback: PackageInstaller.SessionCallback =
        createSessionCallback()

    private fun createSessionCallback(): PackageInstaller.SessionCallback {
        return object : PackageInstallerSessionCallback() {
            override fun onCreated(sessionId: Int) {
                dispatchCreated(sessionId)
            }

            override fun onFinished(sessionId: Int, success: Boolean) {
                dispatchFinished(sessionId, success)
            }
        }
    }

    private fun dispatchCreated(sessionId: Int) {
        val packageName = packageInstallerSessionUtils.getSessionPackageName(sessionId)
        dispatchCallbackFunc(sessionId, SessionState.Created(sessionId, packageName))
    }

    /**
     * The package name is looked up per event rather than cached, so Created and Finished each
     * carry whatever the utils return at that moment.
     */
    private fun dispatchFinished(sessionId: Int, isSuccess: Boolean) {
        val packageName = packageInstallerSessionUtils.getSessionPackageName(sessionId)
        dispatchCallbackFunc(sessionId, SessionState.Finished(sessionId, packageName, isSuccess))
    }

    fun registerPackageInstallerCallback(context: Context) {
        context.packageManager.packageInstaller.registerSessionCallback(sessionCallback)
    }

    fun unregisterCallback() {
        context.packageManager.packageInstaller.unregisterSessionCallback(sessionCallback)
    }
}
