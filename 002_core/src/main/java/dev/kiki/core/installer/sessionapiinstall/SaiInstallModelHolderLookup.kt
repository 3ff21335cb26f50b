package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.servicelocator.ServiceLocator

/**
 * Keyed by the fully qualified class name; every call reads the map again, and a missing entry
 * throws.
 */
internal val SaiInstallModelHolderLookup: () -> SaiInstallModelHolder = object : () -> SaiInstallModelHolder {
    override fun invoke(): SaiInstallModelHolder {
        val serviceKey = SaiInstallModelHolder::class.java.name
        val serviceInstance = ServiceLocator.servicesMap[serviceKey]
        return serviceInstance as SaiInstallModelHolder
    }
}
