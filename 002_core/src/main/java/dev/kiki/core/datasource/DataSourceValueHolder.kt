/*
 * A property delegate that caches one SharedDataSource key. The first read loads the stored value,
 * using the default as fallback. Writes persist the value first and then update the cache.
 */
package dev.kiki.core.datasource

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class DataSourceValueHolder<T>(
    private val sharedDataSource: SharedDataSource,
    private val key: String,
    private val defaultValue: T
) : ReadWriteProperty<Any?, T> {

    private var cachedValue: T = defaultValue
    private var loaded: Boolean = false

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!loaded) {
            // After the first load, reads return the cache and never see later writes made
            // elsewhere to the same key.
            loaded = true
            cachedValue = sharedDataSource.get(key, defaultValue)
        }
        return cachedValue
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        sharedDataSource.put(key, value)
        cachedValue = value
    }
}
