package dev.kiki.core

import android.content.Context
import dev.kiki.core.data.network.MockApiRepository
import dev.kiki.core.data.network.interceptor.MockInterceptor
import dev.kiki.core.helper.BuildInfo

/**
 * Holds the debug-only services, the mock API classes, keyed by class name as the ServiceLocator
 * keys its own; the ServiceLocator copies them in before its own entries.
 */
internal object DebugServiceLocator {
    private val servicesMap: HashMap<String, Any> = HashMap()

    fun initialize(context: Context) {
        val mockApiRepository = MockApiRepository()
        servicesMap[MockApiRepository::class.java.name] = mockApiRepository
        servicesMap[MockInterceptor::class.java.name] = MockInterceptor(context, mockApiRepository, BuildInfo())
    }

    fun getAll(): Map<String, Any> = servicesMap
}
