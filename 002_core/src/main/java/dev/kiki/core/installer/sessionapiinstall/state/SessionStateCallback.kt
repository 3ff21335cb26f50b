/*
 * Receives a session id with its new state, matching the signature of the helper's dispatch
 * function.
 */
package dev.kiki.core.installer.sessionapiinstall.state

import dev.kiki.core.installer.sessionapiinstall.model.SessionState

interface SessionStateCallback {
    fun onSessionStateChange(sessionId: Int, sessionState: SessionState)
}
