package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.servicelocator.ServiceLocator

/**
 * Resolved on every call, not cached; an absent or wrongly typed entry throws.
 */
internal val SaiInstallLocalDataSourceLookup: () -> SaiInstallLocalDataSource = object : () -> SaiInstallLocalDataSource {
    override fun invoke(): SaiInstallLocalDataSource {
        val serviceKey = SaiInstallLocalDataSource::class.java.name
        val serviceInstance = ServiceLocator.servicesMap[serviceKey]
        return serviceInstance as SaiInstallLocalDataSource
    }
}
