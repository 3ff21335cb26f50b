package dev.kiki.core.installer.sessionapiinstall

import android.content.Context
import dev.kiki.core.servicelocator.ServiceLocator

/**
 * Same lookup as the others, keyed by the Context class name; nothing is cached between calls.
 */
internal val ContextLookup: () -> Context = object : () -> Context {
    override fun invoke(): Context {
        val serviceKey = Context::class.java.name
        val serviceInstance = ServiceLocator.servicesMap[serviceKey]
        return serviceInstance as Context
    }
}
