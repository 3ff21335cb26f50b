/*
 * Exposes Session API install progress both as a flow and as a current value, read from a data
 * source that is fetched lazily from ServiceLocator. It also copies OBB file copy progress into
 * the shared installation model. Creating the repository registers it as an observer of the OBB
 * data source, so each instance must later call removeObserver to be unregistered.
 */
package dev.kiki.core.installer.sessionapiinstall.progress

import dev.kiki.core.extension.throttleFirst
import dev.kiki.core.installer.model.InstallationProgressInfo
import dev.kiki.core.installer.obb.ObbFileDataSource
import dev.kiki.core.installer.obb.ObbFileOperationCallback
import dev.kiki.core.installer.sessionapiinstall.SaiInstallModelHolder
import dev.kiki.core.servicelocator.ServiceLocator

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Session api installation progress holder.
 */
class SaiProgressRepository : ObbFileOperationCallback {
    private val saiInstallProgressDataSource: SaiInstallProgressDataSource by lazy {
        // Resolved on first use by class name; if the map has no entry, casting null to this
        // non-null type throws.
        ServiceLocator.servicesMap[SaiInstallProgressDataSource::class.java.name] as SaiInstallProgressDataSource
    }
    private val saiInstallModelHolder: SaiInstallModelHolder by lazy {
        ServiceLocator.servicesMap[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder
    }
    private val obbFileDataSource: ObbFileDataSource by lazy {
        ServiceLocator.servicesMap[ObbFileDataSource::class.java.name] as ObbFileDataSource
    }

    val sessionProgressFlow: Flow<InstallationProgressInfo>?
        get() {
            // Builds a new chain on every read and returns null when the data source has no flow.
            // Values are throttled with a 300 ms window, then consecutive duplicates are dropped,
            // then each value is wrapped.
            return saiInstallProgressDataSource.getSessionProgressFlow()
                ?.throttleFirst(PROGRESS_THROTTLE_MILLISECOND)
                ?.distinctUntilChanged()
                ?.map { InstallationProgressInfo(it) }
        }

    val progressValue: Int?
        get() = saiInstallProgressDataSource.getProgressValue()

    init {
        obbFileDataSource.addObserver(this)
    }

    override fun onCopyFileProgressChanged(progress: Int) {
        // Does nothing when no installation model is held, so OBB progress reported before a
        // session model exists is lost.
        saiInstallModelHolder.sessionsInstallationModel?.progress = progress
    }

    /**
     * Called when an object is not going to use this repository anymore.
     * Avoid memory leak.
     */
    fun removeObserver() {
        obbFileDataSource.removeObserver(this)
    }

    companion object {
        const val UNKNOWN_PROGRESS = -1
        const val PROGRESS_THROTTLE_MILLISECOND = 300L
    }
}
