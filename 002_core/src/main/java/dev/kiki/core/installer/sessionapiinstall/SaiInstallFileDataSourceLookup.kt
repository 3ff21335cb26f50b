/*
 * Returns the SaiInstallFileDataSource registered in the service locator map under its class name,
 * looked up per call.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.servicelocator.ServiceLocator

internal val SaiInstallFileDataSourceLookup: () -> SaiInstallFileDataSource = object : () -> SaiInstallFileDataSource {
    override fun invoke(): SaiInstallFileDataSource {
        // The cast fails if the entry is absent.
        return ServiceLocator.servicesMap[SaiInstallFileDataSource::class.java.name] as SaiInstallFileDataSource
    }
}
