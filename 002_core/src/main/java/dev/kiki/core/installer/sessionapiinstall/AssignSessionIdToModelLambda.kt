/*
 * Hands a fixed session id to any installation model it is invoked on, overwriting that model's
 * previous id.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.installer.sessionapiinstall.model.SaiInstallationModel

internal class AssignSessionIdToModelLambda(private val sessionId: Int) : (SaiInstallationModel) -> Unit {
    override fun invoke(updateModel: SaiInstallationModel) {
        updateModel.sessionId = sessionId
    }
}
