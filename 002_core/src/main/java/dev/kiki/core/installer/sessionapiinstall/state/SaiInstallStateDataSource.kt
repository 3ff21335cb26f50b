/*
 * Gives synchronized read and write access to the installation state kept in the shared model
 * holder, which is looked up once from the service locator on first use. Both getters return null
 * while no installation model exists.
 */
package dev.kiki.core.installer.sessionapiinstall.state

import dev.kiki.core.installer.sessionapiinstall.SaiInstallModelHolder
import dev.kiki.core.installer.sessionapiinstall.model.SaiInstallationState
import dev.kiki.core.servicelocator.ServiceLocator
import kotlinx.coroutines.flow.StateFlow

class SaiInstallStateDataSource {

    private val modelHolder: SaiInstallModelHolder by lazy {
        ServiceLocator.servicesMap[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder
    }

    @get:Synchronized
    val stateFlow: StateFlow<SaiInstallationState>?
        get() = modelHolder.sessionsInstallationModel?.installationStateFlow

    @get:Synchronized
    val installationState: SaiInstallationState?
        get() = modelHolder.sessionsInstallationModel?.state

    @Synchronized
    fun changeInstallState(state: SaiInstallationState) {
        // If no installation model exists, the new state is dropped without notice.
        modelHolder.sessionsInstallationModel?.state = state
    }
}
