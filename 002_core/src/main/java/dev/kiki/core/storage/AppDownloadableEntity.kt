/*
 * Describes a downloadable app, optionally versioned, stored through AppStorageBehaviour.
 */
package dev.kiki.core.storage

import dev.kiki.core.storage.behaviour.AppStorageBehaviour

data class AppDownloadableEntity(
    val entityVersionCode: Long? = null
): DownloadableEntity(
    storageBehaviour = AppStorageBehaviour()
)
