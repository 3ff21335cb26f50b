/*
 * Returns the BuildInfo stored in the service locator map under its class name, reading the map on
 * every call.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.helper.BuildInfo
import dev.kiki.core.servicelocator.ServiceLocator

internal val BuildInfoLookup: () -> BuildInfo = object : () -> BuildInfo {
    override fun invoke(): BuildInfo {
        // The cast throws when the stored value is missing or not a BuildInfo.
        return ServiceLocator.servicesMap[BuildInfo::class.java.name] as BuildInfo
    }
}
