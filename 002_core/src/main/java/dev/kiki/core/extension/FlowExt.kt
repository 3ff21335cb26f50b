package dev.kiki.core.extension

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Passes the first value of each window of [windowMillis] and drops the values that follow it
 * inside that window; e.g. with a 300 ms window, values at 0, 100 and 350 ms give those at 0 and
 * 350 ms.
 */
fun <T> Flow<T>.throttleFirst(windowMillis: Long): Flow<T> = flow {
    var windowStart = 0L
    var started = false
    collect { value ->
        val now = System.currentTimeMillis()
        if (!started || now - windowStart >= windowMillis) {
            started = true
            windowStart = now
            emit(value)
        }
    }
}
