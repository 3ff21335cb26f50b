/*
 * Fetches the SaiInstallProgressDataSource from the service locator map by class name on each
 * call, so callers get whatever is registered then.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.installer.sessionapiinstall.progress.SaiInstallProgressDataSource
import dev.kiki.core.servicelocator.ServiceLocator

internal val SaiInstallProgressDataSourceLookup: () -> SaiInstallProgressDataSource = object : () -> SaiInstallProgressDataSource {
    override fun invoke(): SaiInstallProgressDataSource {
        // The cast throws on a missing or mistyped entry.
        return ServiceLocator.servicesMap[SaiInstallProgressDataSource::class.java.name] as SaiInstallProgressDataSource
    }
}
