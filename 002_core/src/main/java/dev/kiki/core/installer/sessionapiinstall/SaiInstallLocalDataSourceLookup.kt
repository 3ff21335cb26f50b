/*
 * Reads the SaiInstallLocalDataSource from the service locator map by its class name on every
 * call.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.servicelocator.ServiceLocator

internal val SaiInstallLocalDataSourceLookup: () -> SaiInstallLocalDataSource = object : () -> SaiInstallLocalDataSource {
    override fun invoke(): SaiInstallLocalDataSource {
        // The cast throws if no matching entry exists.
        return ServiceLocator.servicesMap[SaiInstallLocalDataSource::class.java.name] as SaiInstallLocalDataSource
    }
}
