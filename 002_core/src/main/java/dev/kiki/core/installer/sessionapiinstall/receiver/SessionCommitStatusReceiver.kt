/*
 * Turns PackageInstaller status broadcasts into calls on one optional callback: confirmation
 * pending, success or failure. When no callback is set, every broadcast is dropped after its
 * extras are read.
 */
package dev.kiki.core.installer.sessionapiinstall.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

import androidx.annotation.RequiresApi

import dev.kiki.core.installer.sessionapiinstall.status.SessionCommitStatusCallback

/**
 * Broadcast receiver for statuses of Session API install.
 */
class SessionCommitStatusReceiver : BroadcastReceiver() {
    var callback: SessionCommitStatusCallback? = null

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }

        // A missing status reads as -999. It falls to the else branch and is reported as a failure
        // carrying that raw value. A missing session id reads as -1.
        val callbackStatus: Int = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, INITIAL_CALLBACK_STATUS)
        val sessionId: Int = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, DEFAULT_SESSION_ID)
        // This is the receiving app's own package name from the context, not a value read from the
        // intent; it is null when the context is null.
        val packageName: String? = context?.packageName
        val confirmationIntent: Intent? = intent.getParcelableExtra(Intent.EXTRA_INTENT)

        when (callbackStatus) {
            // User confirmation is required; without a confirmation intent the session is reported as failed
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                if (confirmationIntent != null) {
                    callback?.onConfirmationPending(sessionId, packageName, confirmationIntent)
                } else {
                    // Substitutes STATUS_FAILURE_INCOMPATIBLE so the callback still gets a
                    // concrete failure code. Every status other than success and pending is passed
                    // through unchanged.
                    callback?.onSessionFailed(sessionId, packageName, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> callback?.onSessionSucceeded(sessionId, packageName)
            else -> callback?.onSessionFailed(sessionId, packageName, callbackStatus)
        }
    }

    companion object {
        const val INTENT_FILTER_ACTION = "action.ACTION_INSTALLER_EVENT"

        private const val INITIAL_CALLBACK_STATUS = -999
        private const val DEFAULT_SESSION_ID = -1
    }
}
