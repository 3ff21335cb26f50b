package dev.kiki.core.storage

import dev.kiki.core.storage.behaviour.AppObbStorageBehaviour

data class AppObbDownloadableEntity(
    val entityVersionCode: Long? = null
): DownloadableEntity(
    storageBehaviour = AppObbStorageBehaviour()
) {

    /**
     * Case-insensitive prefix test, so "Main" or "MAIN" suffixes also count.
     */
    fun isMainExpansionPack() = pathSuffix.startsWith("main", ignoreCase = true)
}
