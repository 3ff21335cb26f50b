/*
 * String helpers: taking a fixed-length suffix, and parsing JSON into an object that is never
 * null.
 */
package dev.kiki.core.extension

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Returns the whole string when the lengths match. For example, "abcdef" with 2 gives "ef". A
 * shorter string throws.
 */
fun String.getLastNChars(lastN: Int): String {
    if (this.length == lastN) return this
    return when {
        this.length > lastN -> this.substring(this.length - lastN)
        else -> throw IllegalArgumentException("word has less than $lastN characters!")
    }
}

fun String.toJsonObject(): JsonObject = try {
    JsonParser.parseString(this).run {
        // Valid JSON that is not an object, such as an array or a number, also yields an empty
        // object, just like unparsable input.
        if (isJsonObject) this.asJsonObject else JsonObject()
    }
} catch (ex: Exception) {
    JsonObject()
}
