/*
 * Converts download and install events into one stream of EntityState values for collectors.
 * Download progress passes through downloadStatusChanged, and install outcomes come through the
 * onInstall methods. The last install error code is kept here for readers to look up after a
 * failure state arrives.
 */
package dev.kiki.core.installer

import dev.kiki.core.download.model.Canceled
import dev.kiki.core.download.model.Checking
import dev.kiki.core.download.model.Completed
import dev.kiki.core.download.model.DownloadStatus
import dev.kiki.core.download.model.Downloading
import dev.kiki.core.download.model.Failed
import dev.kiki.core.download.model.FailedStorage
import dev.kiki.core.download.model.None
import dev.kiki.core.download.model.Preparing
import dev.kiki.core.ui.widget.action.EntityState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class UpdateStateUseCase {
    /**
     * With no replay or buffer, emit suspends until every current collector has the value; if no
     * collector is subscribed, the value is dropped.
     */
    private val mutableEntityState = MutableSharedFlow<EntityState>()
    val entityState = mutableEntityState as Flow<EntityState>

    /**
     * Keeps the code from the latest failure; no other method resets it.
     */
    var installErrorCode: Int = 0
        private set

    suspend fun downloadStatusChanged(newState: DownloadStatus) {
        // Used as an expression with no else branch, so a new DownloadStatus case fails to compile
        // until it gets a mapping here.
        val state = when (newState) {
            Checking -> EntityState.CHECKING
            Completed -> EntityState.DOWNLOAD_COMPLETED
            Downloading -> EntityState.DOWNLOADING
            Failed -> EntityState.DOWNLOAD_FAILED
            FailedStorage -> EntityState.FAILED_STORAGE
            None -> EntityState.NONE
            Preparing -> EntityState.PREPARING
            Canceled -> EntityState.CANCELED
        }
        mutableEntityState.emit(state)
    }

    suspend fun onInstallStarted() {
        mutableEntityState.emit(EntityState.INSTALLING)
    }

    suspend fun onInstallFinished() {
        mutableEntityState.emit(EntityState.INSTALLED)
    }

    suspend fun onInstallFailed(errorCode: Int) {
        // Assigned before the emit so a collector reacting to INSTALL_FAILED reads this failure's
        // code.
        this.installErrorCode = errorCode
        mutableEntityState.emit(EntityState.INSTALL_FAILED)
    }

    suspend fun onInstallCanceled() {
        mutableEntityState.emit(EntityState.CANCELED)
    }

    suspend fun onFreeUpSpaceClicked() {
        // Returns the state to NONE, the same value a None download status gives.
        mutableEntityState.emit(EntityState.NONE)
    }

    suspend fun onDismissImmediateUpdate() {
        mutableEntityState.emit(EntityState.DISMISS_IMMEDIATE_UPDATE)
    }
}
