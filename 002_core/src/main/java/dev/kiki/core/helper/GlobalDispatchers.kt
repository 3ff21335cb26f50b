/*
 * Bundles main, IO and default coroutine dispatchers into one value. Whoever constructs it decides
 * which dispatchers are used.
 */
package dev.kiki.core.helper

import kotlinx.coroutines.CoroutineDispatcher

data class GlobalDispatchers(
    val main: CoroutineDispatcher,
    val IO: CoroutineDispatcher,
    val default: CoroutineDispatcher,
)
