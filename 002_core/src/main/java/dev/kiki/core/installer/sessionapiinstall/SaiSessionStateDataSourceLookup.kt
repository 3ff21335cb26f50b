/*
 * Supplies the session-state data source as a no-argument function, looking it up in the service
 * locator's map on each call.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.installer.sessionapiinstall.state.SaiSessionStateDataSource
import dev.kiki.core.servicelocator.ServiceLocator

/**
 * Implementation of `() -> SaiSessionStateDataSource` providing
 * an instance of [SaiSessionStateDataSource] via ServiceLocator
 */
internal object SaiSessionStateDataSourceLookup : () -> SaiSessionStateDataSource {
  override fun invoke(): SaiSessionStateDataSource {
    // The key is the fully qualified class name. The cast throws if no entry was registered under
    // that key or if it holds another type.
    return ServiceLocator.servicesMap[SaiSessionStateDataSource::class.java.name] as SaiSessionStateDataSource
  }
}
