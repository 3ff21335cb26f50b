/*
 * Persists the application version as a Long through the settings source registered in
 * ServiceLocator, and exposes it as the delegated version property.
 */
package dev.kiki.core.update.datasource

import dev.kiki.core.datasource.DataSourceValueHolder
import dev.kiki.core.datasource.SettingsSharedDataSource
import dev.kiki.core.servicelocator.ServiceLocator

class ApplicationStatusLocalDataSource {
    private val sharedDataSource: Lazy<SettingsSharedDataSource> = lazy {
        ServiceLocator.servicesMap[SettingsSharedDataSource::class.java.name] as SettingsSharedDataSource
    }

    /**
     * Reading sharedDataSource.value here forces the lazy lookup at construction, so the settings
     * service must already be registered; 0L is passed as the default.
     */
    private val versionHolder = DataSourceValueHolder(
        sharedDataSource = sharedDataSource.value,
        key = KEY_APPLICATION_VERSION,
        defaultValue = 0L,
    )

    var version: Long by versionHolder

    private companion object {
        const val KEY_APPLICATION_VERSION = "application_version"
    }
}
