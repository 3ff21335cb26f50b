/*
 * Closed set of installer session outcomes: awaiting user confirmation through an intent, failed
 * with a result code, or succeeded.
 */
package dev.kiki.core.installer.sessionapiinstall.model

import android.content.Intent

sealed class SessionStatus {
  data class NeedUserConfirm(
    val sessionId: Int,
    val packageName: String?,
    val confirmationIntent: Intent
  ) : SessionStatus()

  data class Failure(val sessionId: Int, val packageName: String?, val packageInstallerResult: Int) : SessionStatus()
  data class Success(val sessionId: Int, val packageName: String?) : SessionStatus()
}
