/*
 * Keeps a persisted flag, defaulting to true, that says whether the session-based installer may be
 * used; setSaiDisable clears it.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.datasource.DataSourceValueHolder
import dev.kiki.core.datasource.SettingsSharedDataSource
import dev.kiki.core.servicelocator.ServiceLocator

class SaiInstallLocalDataSource {
    private val sharedDataSource by lazy {
        ServiceLocator.servicesMap[SettingsSharedDataSource::class.java.name] as SettingsSharedDataSource
    }
    /**
     * Passing sharedDataSource here forces its lazy lookup during construction, so that service
     * must be registered first.
     */
    private val availableHolder = DataSourceValueHolder(
        sharedDataSource,
        KEY_SAI_AVAILABLE, true)
    var isSaiInstallerAvailable: Boolean by availableHolder

    fun setSaiDisable() {
        isSaiInstallerAvailable = false
    }

    private companion object {
        const val KEY_SAI_AVAILABLE = "sai_available"
    }
}
