/*
 * Looks up the GlobalDispatchers instance in the service locator map each time it is invoked,
 * without caching the result.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.helper.GlobalDispatchers
import dev.kiki.core.servicelocator.ServiceLocator

internal val GlobalDispatchersLookup: () -> GlobalDispatchers = object : () -> GlobalDispatchers {
    override fun invoke(): GlobalDispatchers {
        // The entry's key is the class name.
        return ServiceLocator.servicesMap[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }
}
