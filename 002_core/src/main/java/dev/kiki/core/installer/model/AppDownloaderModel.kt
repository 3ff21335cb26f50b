/*
 * Describes one app download: hash, size, install type, and any split or extra files, all
 * serializable.
 */
package dev.kiki.core.installer.model

import dev.kiki.core.model.AdditionalDownloadInfo
import java.io.Serializable
import java.math.BigInteger

data class AppDownloaderModel(
    val hash: BigInteger,
    val size: Long,
    var installType: InstallType? = InstallType.LEGACY,
    val isAppBundle: Boolean = false,
    val appSplits: List<AdditionalDownloadInfo>? = null,
    val appAdditionalFiles: List<AdditionalDownloadInfo>? = null,
    val hasAdditionalFile: Boolean = false,
    val installationSize: Long? = null,
) : Serializable {

    fun getSplitNames(): List<String>? {
        return if (isAppBundle) {
            // Only bundles report split names; a null name makes requireNoNulls throw, and
            // runCatching turns that into null.
            runCatching {
                appSplits?.map { it.name }?.requireNoNulls()
            }.getOrNull()
        } else {
            null
        }
    }

    fun shouldUseSaiInstaller(): Boolean {
        // A null or LEGACY install type both give false.
        return installType == InstallType.SESSION_API
    }

}
