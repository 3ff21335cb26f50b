/*
 * Describes an app's downloadable OBB file, optionally versioned, stored through
 * AppObbStorageBehaviour.
 */
package dev.kiki.core.storage

import dev.kiki.core.storage.behaviour.AppObbStorageBehaviour
import dev.kiki.core.storage.behaviour.AppObbStorageBehaviour.Companion.MAIN_EXPANSION_PACK_FILE_PREFIX

data class AppObbDownloadableEntity(
    val entityVersionCode: Long? = null
): DownloadableEntity(
    storageBehaviour = AppObbStorageBehaviour()
) {

    /**
     * True when pathSuffix begins with the main-pack prefix, compared case-insensitively.
     */
    fun isMainExpansionPack() = pathSuffix.startsWith(MAIN_EXPANSION_PACK_FILE_PREFIX, ignoreCase = true)
}
