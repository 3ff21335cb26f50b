package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.servicelocator.ServiceLocator

/**
 * Fetched from the service map on each call; a missing or mistyped entry throws at the cast.
 */
internal val PackageInstallerSessionUtilsLookup: () -> PackageInstallerSessionUtils = object : () -> PackageInstallerSessionUtils {
    override fun invoke(): PackageInstallerSessionUtils {
        val serviceKey = PackageInstallerSessionUtils::class.java.name
        val serviceInstance = ServiceLocator.servicesMap[serviceKey]
        return serviceInstance as PackageInstallerSessionUtils
    }
}
