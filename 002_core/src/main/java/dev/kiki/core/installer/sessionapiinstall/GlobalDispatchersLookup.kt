package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.helper.GlobalDispatchers
import dev.kiki.core.servicelocator.ServiceLocator

/**
 * Resolved on every call; a missing registration or wrong type throws rather than returning null.
 */
internal val GlobalDispatchersLookup: () -> GlobalDispatchers = object : () -> GlobalDispatchers {
    override fun invoke(): GlobalDispatchers {
        val serviceKey = GlobalDispatchers::class.java.name
        val serviceInstance = ServiceLocator.servicesMap[serviceKey]
        return serviceInstance as GlobalDispatchers
    }
}
