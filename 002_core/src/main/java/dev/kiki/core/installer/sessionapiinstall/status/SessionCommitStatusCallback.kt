/*
 * Reports a committed session's outcome: a pending user confirmation with its intent, success, or
 * failure with an integer installer result.
 */
package dev.kiki.core.installer.sessionapiinstall.status

import android.content.Intent

interface SessionCommitStatusCallback {
    fun onConfirmationPending(sessionId: Int, packageName: String?, confirmationIntent: Intent)
    fun onSessionSucceeded(sessionId: Int, packageName: String?)
    fun onSessionFailed(sessionId: Int, packageName: String?, packageInstallerResult: Int)
}
