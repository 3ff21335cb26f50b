/*
 * Suspends until the model's progress exceeds the progress recorded when user confirmation was
 * requested, then answers false.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.installer.sessionapiinstall.model.SaiInstallationModel
import dev.kiki.core.installer.sessionapiinstall.model.SaiInstallationState
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/**
 * The state must be UserConfirmPending, or the cast throws. If committed progress is 0.8, emitting
 * 0.8 keeps waiting and 0.9 resumes.
 */
internal suspend fun SaiInstallationModel.isUserConfirmDismissed(state: SaiInstallationState): Boolean {
    // Suspends until the progress moves past the committed session progress
    progressFlow.filter { progress ->
        progress > (state as SaiInstallationState.UserConfirmPending).committedSessionProgress
    }.first()
    // The result is always false.
    return false
}
