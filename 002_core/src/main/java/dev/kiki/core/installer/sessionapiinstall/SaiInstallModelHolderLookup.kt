/*
 * Returns the SaiInstallModelHolder registered in the service locator map, resolving it afresh
 * each time it is invoked.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.servicelocator.ServiceLocator

internal val SaiInstallModelHolderLookup: () -> SaiInstallModelHolder = object : () -> SaiInstallModelHolder {
    override fun invoke(): SaiInstallModelHolder {
        // The key is the class name.
        return ServiceLocator.servicesMap[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder
    }
}
