/*
 * Raw per-session events, carrying integer status codes and package names that may be null, in
 * contrast to the richer SaiInstallationState.
 */
package dev.kiki.core.installer.sessionapiinstall.model

import android.content.Intent

public sealed class SessionState {
    class Created(val sessionId: Int, val packageName: String?) : SessionState()
    class UserConfirmPending(val sessionId: Int, val packageName: String?, val confirmationIntent: Intent) : SessionState()
    class Failure(val sessionId: Int, val packageName: String?, val packageInstallerStatusCode: Int) : SessionState()
    class Success(val sessionId: Int, val packageName: String?) : SessionState()
    /**
     * Holds only a success flag, without any failure code.
     */
    class Finished(val sessionId: Int, val packageName: String?, val isSuccess: Boolean) : SessionState()
}
