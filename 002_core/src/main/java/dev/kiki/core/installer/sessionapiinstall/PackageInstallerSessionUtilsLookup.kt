/*
 * Resolves the PackageInstallerSessionUtils instance from the service locator map by class name
 * whenever it is invoked.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.servicelocator.ServiceLocator

internal val PackageInstallerSessionUtilsLookup: () -> PackageInstallerSessionUtils = object : () -> PackageInstallerSessionUtils {
    override fun invoke(): PackageInstallerSessionUtils {
        // The cast throws if nothing suitable is registered.
        return ServiceLocator.servicesMap[PackageInstallerSessionUtils::class.java.name] as PackageInstallerSessionUtils
    }
}
