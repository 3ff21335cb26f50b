/*
 * Reads JsonObject members by key ignoring case, falling back to a default when absent.
 */
package dev.kiki.core.extension

import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun <T> JsonObject.safeGet(key: String, defaultValue: T, getAs: JsonElement.() -> T): T {
    var value = defaultValue
    if (has(relatedKeyCaseInsensitive(key))) {
        value = get(relatedKeyCaseInsensitive(key)).getAs()
    }
    return value
}

/**
 * Returns the first matching key in iteration order, or the key unchanged when none matches.
 */
fun JsonObject.relatedKeyCaseInsensitive(key: String): String {
    keySet().forEach {
        if (it.equals(key, true)) {
            return it
        }
    }
    return key
}
