/*
 * Groups the parts of one app download (additional files, splits and the main package) and derives
 * combined size, progress and status from them. fromDownloadInfo builds the list in a fixed order:
 * additional files when hasAdditionalFile is set, then app splits, then the main package last.
 * Every aggregate is a computed getter over the parts' live fields, so its value changes as each
 * DownloadablePart updates its status, contentLength or progress. Only the main package may carry
 * a diff, and only when no other part was created.
 */
package dev.kiki.core.download.model

import android.content.Context
import dev.kiki.core.extension.orZero
import dev.kiki.core.helper.PackageManager
import dev.kiki.core.model.DiffDownloadInfo
import dev.kiki.core.model.DownloadInfo
import dev.kiki.core.storage.behaviour.AppObbStorageBehaviour
import dev.kiki.core.storage.behaviour.AppSplitStorageBehaviour
import dev.kiki.core.storage.behaviour.AppStorageBehaviour
import java.math.BigInteger

/**
 * Hex radix used to parse each part's hash string into a BigInteger, so "ff" becomes 255.
 */
const val RADIX_BIG_INTEGER = 16

class DownloadComponent(
        val downloadableParts: List<DownloadablePart>
) {

    /**
     * Percent of bytes done across all parts, truncated toward zero; e.g. 250 of 1000 bytes gives
     * 25.
     */
    val downloadProgress: Int
        get() = (downloadedSize * 100.toDouble() / totalDownloadSize).toInt()

    /**
     * Sums each part's getDownloadSize, which prefers a positive contentLength and otherwise uses
     * the listed full size or the diff size.
     */
    val totalDownloadSize: Long
        get() = downloadableParts.sumOf { it.getDownloadSize().orZero() }

    val downloadedSize: Long
        get() = downloadableParts.sumOf { it.downloadedSize.orZero() }

    /**
     * First part in list order that is not Completed, including Failed or Downloading ones; null
     * once every part is Completed.
     */
    val downloadingPart: DownloadablePart?
        get() = downloadableParts.firstOrNull { it.status != Completed }

    /**
     * An empty list also gives true, since all() holds when there is nothing to check.
     */
    val isDownloadCompleted: Boolean
        get() = downloadableParts.all { it.status == Completed }

    /**
     * Both Failed and FailedStorage count; isFailedForStorage narrows this to storage failures
     * only.
     */
    val isDownloadFailed: Boolean
        get() = downloadableParts.any { it.status == Failed || it.status == FailedStorage }

    val isFailedForStorage: Boolean
        get() = downloadableParts.any { it.status == FailedStorage }

    /**
     * Unlike downloadingPart, this selects only parts still in None, so a part reset to None after
     * a hash mismatch or a diff fallback becomes eligible again.
     */
    val nextDownloadPart: DownloadablePart?
        get() = downloadableParts.find { it.status == None }

    /** Is enabled to download the APK diff */
    val diffSuitablePart: DownloadablePart? get() =
        if(downloadableParts.size == 1) downloadableParts.first() else null

    /**
     * Sends every part back to a full download through forceDownloadAPKNormally, which resets
     * status and progress even for parts already in full mode.
     */
    fun errorWhilePatchingDiff() {
        downloadableParts.forEach { downloadablePart ->
            downloadablePart.errorWhilePatchingDiff()
        }
    }

    companion object {

        /**
         * Takes the first diff whose upgradeVersionCode equals the installed version code, so a
         * diff is used only against that exact build; null when the list is null or nothing
         * matches, otherwise the match is copied field by field.
         */
        private fun getPackageDiff(
            context: Context,
            packageDiffs: List<DiffDownloadInfo>?
        ): DiffDownloadInfo? {
            val packageVersionCode = PackageManager.getInstalledVersionCode(context)
            return packageDiffs?.firstOrNull { it.upgradeVersionCode == packageVersionCode }
                ?.let {
                    return@let DiffDownloadInfo(
                        url = it.url,
                        size = it.size,
                        hash = it.hash,
                        upgradeVersionCode = it.upgradeVersionCode,
                        oldVersionHash = it.oldVersionHash
                    )
                }
        }

        /**
         * Each hash string is parsed as hex; a string that is not valid hex throws
         * NumberFormatException out of this method.
         */
        fun fromDownloadInfo(context: Context, downloadInfo: DownloadInfo): DownloadComponent {
            val downloadableParts = mutableListOf<DownloadablePart>()

            downloadInfo.let {
                // Additional files are added only when the flag is set, even if additionalFiles is
                // non-null; each is stored as an OBB file under its own name.
                if (it.hasAdditionalFile) {
                    it.additionalFiles?.forEach { additionalDownloadInfo ->
                        downloadableParts.add(DownloadablePart(
                            storageBehaviour = AppObbStorageBehaviour().also { behaviour ->
                                behaviour.pathSuffix = additionalDownloadInfo.name
                            },
                            downloadUrls = additionalDownloadInfo.cdnUrls,
                            _downloadHash = BigInteger(additionalDownloadInfo.hash, RADIX_BIG_INTEGER),
                            name = additionalDownloadInfo.name,
                            downloadSize = additionalDownloadInfo.size,
                            diffDownloadInfo = null
                        ))
                    }
                }

                // Splits need no flag and are added whenever the list is non-null, each under its
                // name as the path suffix.
                it.appSplits?.forEach { additionalDownloadInfo ->
                    downloadableParts.add(DownloadablePart(
                        storageBehaviour = AppSplitStorageBehaviour().also { behaviour ->
                            behaviour.pathSuffix = additionalDownloadInfo.name
                        },
                        downloadUrls = additionalDownloadInfo.cdnUrls,
                        _downloadHash = BigInteger(additionalDownloadInfo.hash, RADIX_BIG_INTEGER),
                        name = additionalDownloadInfo.name,
                        downloadSize = additionalDownloadInfo.size,
                        diffDownloadInfo = null
                    ))
                }

                // Only the main package can get a diff, and only when it is the one part (see
                // diffSuitablePart); additional files and splits always download in full.
                val diffDownloadInfo = if (downloadableParts.isEmpty()) getPackageDiff(context, downloadInfo.packageDiffs) else null
                // The main package is always last; an app bundle stores it as the base split,
                // other packages use plain app storage. Null urls become an empty list, so in full
                // mode downloadURL is then null.
                downloadableParts.add(DownloadablePart(
                    storageBehaviour = if (downloadInfo.isAppBundle) AppSplitStorageBehaviour().also { behaviour ->
                        behaviour.pathSuffix = AppSplitStorageBehaviour.BASE_FILE_SUFFIX
                    } else {
                        AppStorageBehaviour()
                    },
                    downloadUrls = downloadInfo.urls ?: emptyList(),
                    _downloadHash = BigInteger(downloadInfo.hash, RADIX_BIG_INTEGER),
                    name = null,
                    downloadSize = downloadInfo.size,
                    diffDownloadInfo = diffDownloadInfo
                ))
            }

            return DownloadComponent(downloadableParts)
        }
    }
}
