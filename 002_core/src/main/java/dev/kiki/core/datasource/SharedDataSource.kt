/*
 * Reads and writes typed values in a private SharedPreferences file named by the subclass. The
 * file is opened on the first get or put, with the Context the ServiceLocator holds, so that
 * Context must be registered before then.
 */
package dev.kiki.core.datasource

import android.content.Context
import android.content.SharedPreferences
import dev.kiki.core.servicelocator.ServiceLocator

/**
 * A key-value store in the SharedPreferences file named by [fileName]. The type of the default
 * value picks how a key is read and written.
 */
abstract class SharedDataSource {

    abstract val fileName: String

    private val preferences: SharedPreferences by lazy {
        (ServiceLocator.servicesMap[Context::class.java.name] as Context)
            .getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T): T = with(preferences) {
        // Any default other than Boolean, Int, Long or Float must be a String or null, because it
        // is cast to String?.
        when (default) {
            is Boolean -> getBoolean(key, default)
            is Int -> getInt(key, default)
            is Long -> getLong(key, default)
            is Float -> getFloat(key, default)
            else -> getString(key, default as String?)
        } as T
    }

    fun <T> put(key: String, value: T) {
        // apply() updates the in-memory values at once and writes the file in the background, so
        // put does not block.
        preferences.edit().apply {
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                else -> putString(key, value as String?)
            }
        }.apply()
    }
}
