/*
 * Fetches the ObbFileDataSource registered in the service locator map, keyed by its class name, on
 * every invocation.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.installer.obb.ObbFileDataSource
import dev.kiki.core.servicelocator.ServiceLocator

internal val ObbFileDataSourceLookup: () -> ObbFileDataSource = object : () -> ObbFileDataSource {
    override fun invoke(): ObbFileDataSource {
        // The cast throws if the entry is missing.
        return ServiceLocator.servicesMap[ObbFileDataSource::class.java.name] as ObbFileDataSource
    }
}
