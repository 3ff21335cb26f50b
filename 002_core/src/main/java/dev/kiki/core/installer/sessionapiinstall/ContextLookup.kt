/*
 * Returns the Context registered in the service locator map, keyed by the Context class name, at
 * call time.
 */
package dev.kiki.core.installer.sessionapiinstall

import android.content.Context
import dev.kiki.core.servicelocator.ServiceLocator

internal val ContextLookup: () -> Context = object : () -> Context {
    override fun invoke(): Context {
        // The cast throws if no Context is registered.
        return ServiceLocator.servicesMap[Context::class.java.name] as Context
    }
}
