/*
 * Holds at most one installation model built from a downloader model, letting callers create,
 * change in place, clear and test it while holding the holder's lock.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.installer.model.AppDownloaderModel
import dev.kiki.core.installer.sessionapiinstall.model.SaiInstallationModel

/** Holder of Sai-installation model. */
class SaiInstallModelHolder {
    private var model: SaiInstallationModel? = null

    var sessionsInstallationModel: SaiInstallationModel?
        get() = model
        set(value) {
            model = value
        }

    @Synchronized
    fun setModel(appDownloaderModel: AppDownloaderModel) {
        model = SaiInstallationModel(appDownloaderModel)
    }

    @Synchronized
    fun updateModel(changes: SaiInstallationModel.() -> Unit): Boolean {
        // Returns false and applies nothing when no model is set; the changes run while the lock
        // is held.
        return model?.apply { changes() } != null
    }

    @Synchronized
    fun removeModel() {
        model = null
    }

    @Synchronized
    fun isExists() = model != null
}
