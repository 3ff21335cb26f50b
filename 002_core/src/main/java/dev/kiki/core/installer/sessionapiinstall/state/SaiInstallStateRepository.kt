/*
 * Serves installation details to callers by forwarding the state flow and the current state from
 * the state data source, and by turning an installer failure into an integer message value. The
 * model holder, data source and build info are looked up lazily from the service locator, so each
 * must be registered there before the member that uses it is first read.
 */
package dev.kiki.core.installer.sessionapiinstall.state

import android.os.Build
import dev.kiki.core.helper.BuildInfo
import dev.kiki.core.installer.obb.ObbFileOperationCallback
import dev.kiki.core.installer.sessionapiinstall.SaiInstallModelHolder
import dev.kiki.core.installer.sessionapiinstall.model.SaiInstallationState
import dev.kiki.core.servicelocator.ServiceLocator
import kotlinx.coroutines.flow.StateFlow

/**
 * Source of installation details including install state.
 */
class SaiInstallStateRepository : ObbFileOperationCallback {

    private val modelHolder: SaiInstallModelHolder by lazy {
        ServiceLocator.servicesMap[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder
    }
    private val stateDataSource: SaiInstallStateDataSource by lazy {
        ServiceLocator.servicesMap[SaiInstallStateDataSource::class.java.name] as SaiInstallStateDataSource
    }
    private val buildInfo: BuildInfo by lazy {
        ServiceLocator.servicesMap[BuildInfo::class.java.name] as BuildInfo
    }

    val stateFlow: StateFlow<SaiInstallationState>?
        get() = stateDataSource.stateFlow

    val installationState: SaiInstallationState? get() = stateDataSource.installationState

    val failureStateData: Int
        get() {
            // Yields -1 below Lollipop, when there is no model or state, when the state is not an
            // installer failure, or when the status code or its mapped message is null. Otherwise
            // it yields the installationMessage of the mapped status.
            if (buildInfo.isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP)) {
                return modelHolder.sessionsInstallationModel?.state?.let { state ->
                    return@let if (state.isInstallerFailure) {
                        state.failureStatusCode?.toAppInstallationStatus()?.installationMessage ?: -1
                    } else {
                        -1
                    }
                } ?: -1
            }
            return -1
        }
}
