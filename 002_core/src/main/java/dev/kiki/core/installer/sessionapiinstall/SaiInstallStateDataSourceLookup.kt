/*
 * Supplies the install-state data source as a no-argument function, looking it up in the service
 * locator's map on each call.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.installer.sessionapiinstall.state.SaiInstallStateDataSource
import dev.kiki.core.servicelocator.ServiceLocator

/**
 * Implementation of `() -> SaiInstallStateDataSource` providing
 * an instance of [SaiInstallStateDataSource] via ServiceLocator.
 */
internal object SaiInstallStateDataSourceLookup : () -> SaiInstallStateDataSource {
  override fun invoke(): SaiInstallStateDataSource {
    // The key is the fully qualified class name. The cast throws if no entry was registered under
    // that key or if it holds another type.
    return ServiceLocator.servicesMap[SaiInstallStateDataSource::class.java.name] as SaiInstallStateDataSource
  }
}
