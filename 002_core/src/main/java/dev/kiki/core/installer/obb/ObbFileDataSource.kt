/*
 * Moves downloaded additional files from temporary storage into their external destination, one
 * file at a time, and reports overall progress to registered observers.
 * moveObbTempFilesToExternalStorage keeps only the files that are missing externally and sums
 * their sizes. It then passes each file through moveTempFileToExternalStorage and moveFile,
 * carrying a running count of copied bytes so that the percentages cover the whole batch.
 * Observers live in one shared set and receive the percentages after throttling and deduplication.
 * hasObbFilesToMove answers whether any missing file already has a temporary copy.
 */
package dev.kiki.core.installer.obb

import android.content.Context
import dev.kiki.core.download.model.RADIX_BIG_INTEGER
import dev.kiki.core.extension.moveToFlow
import dev.kiki.core.extension.throttleFirst
import dev.kiki.core.helper.GlobalDispatchers
import dev.kiki.core.installer.model.AppDownloaderModel
import dev.kiki.core.model.AdditionalDownloadInfo
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.storage.AppObbDownloadableEntity
import dev.kiki.core.storage.DownloadFileSystemHelper
import dev.kiki.core.storage.DownloadableEntity
import dev.kiki.core.storage.behaviour.AppObbStorageBehaviour
import dev.kiki.core.storage.behaviour.base.TempFileType
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.io.File
import java.math.BigInteger

class ObbFileDataSource {
    /**
     * Resolved from the service locator on first access; if nothing is registered under the key,
     * the cast throws at that point.
     */
    private val context: Context by lazy {
        ServiceLocator.servicesMap[Context::class.java.name] as Context
    }

    private val globalDispatchers: GlobalDispatchers by lazy {
        ServiceLocator.servicesMap[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }

    private val downloadFileSystemHelper: DownloadFileSystemHelper by lazy {
        ServiceLocator.servicesMap[DownloadFileSystemHelper::class.java.name] as DownloadFileSystemHelper
    }

    /**
     * A set, so registering the same observer twice keeps a single entry; notification order is
     * not fixed.
     */
    private val observers = HashSet<ObbFileOperationCallback>()

    private fun calculateTotalSize(appAdditionalFileDownloadInfoList: List<AdditionalDownloadInfo>): Long? {
        // Any non-positive size makes the total unknown (null), so moveFile falls back to each
        // source's length: sizes 100 and 200 give 300, while 100 and 0 give null. An empty list
        // folds to 0.
        return if (appAdditionalFileDownloadInfoList.isNotEmpty() && appAdditionalFileDownloadInfoList.any { it.size <= 0 }) {
            null
        } else {
            appAdditionalFileDownloadInfoList.fold(0L) { acc, additionalDownloadInfo ->
                acc + additionalDownloadInfo.size
            }
        }
    }

    private fun createPendingEntities(appAdditionalFileDownloadInfoList: List<AdditionalDownloadInfo>?): List<AppObbDownloadableEntity>? {
        // Null or empty input yields null, which the caller treats as nothing to move.
        if (appAdditionalFileDownloadInfoList.isNullOrEmpty()) return null

        // Entities whose external file already exists are dropped, so the result can be an empty
        // list rather than null.
        return appAdditionalFileDownloadInfoList
            .map { item ->
                AppObbDownloadableEntity().apply {
                    pathSuffix = item.name
                    // The hash is parsed with RADIX_BIG_INTEGER; a malformed string makes
                    // BigInteger throw NumberFormatException out of this call.
                    setDownloaderInfo(
                        downloadUrls = item.cdnUrls,
                        downloadHash = BigInteger(item.hash, RADIX_BIG_INTEGER),
                    )
                }
            }
            .filterNot { downloadFileSystemHelper.isExternalFileExists(downloadableEntity = it) }
    }

    private fun notifyCopyProgress(progress: Int) {
        // Runs on the collecting coroutine's context, which is the IO dispatcher when reached
        // through moveObbTempFilesToExternalStorage.
        observers.forEach {
            it.onCopyFileProgressChanged(progress)
        }
    }

    fun addObserver(observer: ObbFileOperationCallback) {
        observers += observer
    }

    suspend fun hasObbFilesToMove(appDownloaderModel: AppDownloaderModel): Boolean {
        // The flag is checked before switching dispatchers, so no filesystem work happens when it
        // is false.
        if (!appDownloaderModel.hasAdditionalFile) return false

        return withContext(globalDispatchers.IO) {
            val additionalFiles = appDownloaderModel.appAdditionalFiles ?: return@withContext false
            // The sequence is lazy, so any stops at the first missing file that has a temporary
            // copy and skips checks on the rest.
            additionalFiles
                .asSequence()
                .map { AppObbStorageBehaviour().apply { pathSuffix = it.name } }
                .filterNot { downloadFileSystemHelper.isExternalFileExists(it) }
                .any { downloadFileSystemHelper.isDownloadTempFileExists(it) }
        }
    }

    suspend fun moveObbTempFilesToExternalStorage(appAdditionalFileDownloadInfoList: List<AdditionalDownloadInfo>): Boolean =
        withContext(globalDispatchers.IO) {
            // Nothing pending counts as success.
            val pendingMoveEntities =
                createPendingEntities(appAdditionalFileDownloadInfoList) ?: return@withContext true

            val totalOBBsSize = calculateTotalSize(appAdditionalFileDownloadInfoList)
            var totalCopiedSize = 0L

            for (downloadableEntity in pendingMoveEntities) {
                // Fetched before the move and deleted only after this entity moves successfully,
                // so a failed move leaves the old file in place.
                val oldFile = downloadFileSystemHelper.getExistedExpansionPackFile(
                    isMainExpansionPack = downloadableEntity.isMainExpansionPack(),
                )

                val (isSuccess, copySize) = moveTempFileToExternalStorage(
                    downloadableEntity = downloadableEntity,
                    totalSize = totalOBBsSize,
                    totalCopiedSize = totalCopiedSize,
                )

                // The first failure returns false at once; files already moved stay moved and
                // later ones are not tried.
                if (isSuccess) {
                    // Adds the destination's length so the next file's progress starts after the
                    // bytes already done, e.g. a first file of 100 bytes makes the second start at
                    // 100.
                    totalCopiedSize += (copySize ?: 0L)
                    if (oldFile != null) downloadFileSystemHelper.removeFile(oldFile)
                } else return@withContext false
            }

            true
        }

    internal suspend fun moveTempFileToExternalStorage(
        downloadableEntity: DownloadableEntity,
        totalSize: Long?,
        totalCopiedSize: Long,
    ): Pair<Boolean, Long?> {
        // The internal temporary file is preferred; the external one is looked up only when the
        // internal one is absent.
        val tempFile = downloadFileSystemHelper.getTempFileForDownload(
            storageBehaviour = downloadableEntity.storageBehaviour,
            tempFileType = TempFileType.INTERNAL_TEMP,
        ).let { internalTempFile ->
            if (internalTempFile.exists()) {
                internalTempFile
            } else {
                downloadFileSystemHelper.getTempFileForDownload(
                    storageBehaviour = downloadableEntity.storageBehaviour,
                    tempFileType = TempFileType.EXTERNAL_TEMP,
                )
            }
        }

        // No temporary copy in either location fails this entity, which aborts the whole batch in
        // the caller.
        if (!tempFile.exists()) return false to null

        val destinationFile = downloadableEntity.getExternalFile(context = context)
            ?: return false to null

        return moveFile(
            source = tempFile,
            destination = destinationFile,
            totalOBBsSize = totalSize,
            totalCopiedSize = totalCopiedSize,
        )
    }

    // Moves the file while reporting the overall copy progress as a percentage
    internal suspend fun moveFile(
        source: File,
        destination: File,
        totalOBBsSize: Long?,
        totalCopiedSize: Long,
    ): Pair<Boolean, Long?> {
        // A null or non-positive total falls back to the source's length. Each percentage
        // adds the bytes already moved by earlier files: with 100 copied, progress 50 and a total
        // of 300, (100 + 50) / 300 * 100 gives 50. The float math keeps fractions from truncating
        // before the scaling.
        val calculatedTotalSize = totalOBBsSize?.takeIf { it > 0L } ?: source.length()
        // Any exception thrown while moving or collecting becomes false instead of propagating;
        // distinctUntilChanged keeps repeated percentages from reaching observers more than once.
        val isSuccess = runCatching {
            source
                .moveToFlow(destination)
                .throttleFirst(PROGRESS_THROTTLE_MILLISECOND)
                .map { progress ->
                    ((totalCopiedSize.toFloat() + progress) / calculatedTotalSize * PERCENT_COEFFICIENT).toInt()
                }
                .distinctUntilChanged()
                .collect { progress ->
                    notifyCopyProgress(progress)
                }
        }.isSuccess

        // The destination length is read even on failure, but the batch caller ignores it in that
        // case.
        return isSuccess to destination.length()
    }

    /**
     * Removing an observer that was never added has no effect.
     */
    fun removeObserver(observer: ObbFileOperationCallback) {
        observers -= observer
    }

    companion object {
        const val PROGRESS_THROTTLE_MILLISECOND = 500L
        /**
         * Scales the copied fraction to a percentage, e.g. 0.5 becomes 50.
         */
        const val PERCENT_COEFFICIENT = 100
    }
}
