/*
 * Verifies that downloaded app files on device storage exist and match their expected hashes, and
 * moves finished temporary downloads to their final location. File paths come from
 * StorageBehaviour objects that are resolved against a Context, while the Context, StorageManager
 * and dispatchers are looked up lazily from ServiceLocator. isAppCompletedFilesAvailable is the
 * main check: on the IO dispatcher it validates either the bundle's base and split files or the
 * single apk file, then adds the additional-file check when one applies. Expected hashes are
 * strings parsed into BigInteger with RADIX_BIG_INTEGER before comparison.
 */
package dev.kiki.core.storage

import android.content.Context
import dev.kiki.core.download.model.DownloadComponent
import dev.kiki.core.download.model.RADIX_BIG_INTEGER
import dev.kiki.core.extension.createParentFileIfNeeded
import dev.kiki.core.extension.hashIsSameWith
import dev.kiki.core.helper.GlobalDispatchers
import dev.kiki.core.model.DownloadInfo
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.storage.behaviour.AppObbStorageBehaviour
import dev.kiki.core.storage.behaviour.AppSplitStorageBehaviour
import dev.kiki.core.storage.behaviour.AppStorageBehaviour
import dev.kiki.core.storage.behaviour.StorageBehaviour
import dev.kiki.core.storage.behaviour.base.TempFileType
import dev.kiki.core.storage.fecade.StorageManager
import java.io.File
import java.math.BigInteger
import kotlinx.coroutines.withContext

class DownloadFileSystemHelper {
    /**
     * Resolved on first access; ServiceLocator must already hold an entry under this class name,
     * or the cast throws.
     */
    private val context: Context by lazy { ServiceLocator.servicesMap[Context::class.java.name] as Context }
    private val storageManager: StorageManager by lazy {
        ServiceLocator.servicesMap[StorageManager::class.java.name] as StorageManager
    }
    private val globalDispatchers: GlobalDispatchers by lazy {
        ServiceLocator.servicesMap[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }

    /**
     * The file must exist and its hash must match; a null entity file makes the comparison false
     * rather than throwing.
     */
    private fun isEntityFileValid(downloadInfo: DownloadInfo): Boolean {
        val appStorageBehaviour = AppStorageBehaviour()
        return isStorageFileExists(storageBehaviour = appStorageBehaviour) &&
                getEntityFile(storageBehaviour = appStorageBehaviour)
                    ?.hashIsSameWith(downloadInfo.hash.toBigInteger(RADIX_BIG_INTEGER)) == true
    }

    /**
     * requireNotNull throws when appSplits is null, so callers check it first, as
     * isAppCompletedFilesAvailable does.
     */
    private fun areSplitsAvailable(downloadInfo: DownloadInfo): Boolean {
        val downloadedSplitsList = getDownloadedSplits(
            splitNames = requireNotNull(downloadInfo.appSplits).map { it.name }
        ) ?: return false

        // The base apk is matched by the "-Base" suffix, the splits by their names
        val splitHashMap = hashMapOf<String, BigInteger>()
        // The base apk of a bundle is checked against the top-level downloadInfo.hash, the same
        // hash the single-apk path uses.
        splitHashMap[AppSplitStorageBehaviour.BASE_FILE_SUFFIX] = downloadInfo.hash.toBigInteger(RADIX_BIG_INTEGER)
        requireNotNull(downloadInfo.appSplits).forEach { splitHashMap[it.name] = it.hash.toBigInteger(RADIX_BIG_INTEGER) }
        return areSplitHashesValid(downloadedSplitsList, splitHashMap)
    }

    private fun isStorageFileExists(
        storageBehaviour: StorageBehaviour
    ): Boolean {
        return storageBehaviour.isFileExists(context)
    }

    private fun areSplitHashesValid(
        splitFileList: List<File>,
        splitHashMap: Map<String, BigInteger>
    ): Boolean {
        // Each file is matched to the first key in map iteration order that its name contains,
        // case-sensitively. A file named like "app-Base.apk" would take the base hash. A file with
        // no matching key, a missing file or a hash mismatch fails the whole check.
        splitFileList.forEach { splitFile ->
            val splitKey = splitHashMap.keys.find { splitFile.name.contains(it, false) }
            if (splitKey == null || !splitFile.exists()
                || !splitFile.hashIsSameWith(splitHashMap[splitKey])
            ) return false
        }
        return true
    }

    /**
     * Parent directories are created so that callers can write to the returned file straight away.
     */
    fun getTempFileForDownload(
        storageBehaviour: StorageBehaviour,
        tempFileType: TempFileType
    ): File = storageBehaviour.getTempDownloadFile(context, tempFileType).also {
        it.createParentFileIfNeeded()
    }

    suspend fun isAppCompletedFilesAvailable(downloadInfo: DownloadInfo): Boolean {
        return withContext(globalDispatchers.IO) {
            // A bundle whose appSplits is null is reported invalid without reaching
            // areSplitsAvailable.
            val isFilesValid = if (downloadInfo.isAppBundle)
                downloadInfo.appSplits != null && areSplitsAvailable(downloadInfo)
            else isEntityFileValid(downloadInfo = downloadInfo)

            // The additional-file check runs only when the flag is set and the list is non-empty.
            // The infix `and` does not short-circuit, so it runs even when isFilesValid is already
            // false.
            return@withContext if (downloadInfo.hasAdditionalFile &&
                downloadInfo.additionalFiles.isNullOrEmpty().not()) {
                isFilesValid and isAdditionalFilesAvailable(downloadInfo = downloadInfo)
            } else {
                isFilesValid
            }
        }
    }

    /**
     * If two additional files share a name, the later one's hash replaces the earlier one in the
     * map.
     */
    internal suspend fun isAdditionalFilesAvailable(downloadInfo: DownloadInfo): Boolean {
        return verifyAdditionalFileHashes(
            requireNotNull(downloadInfo.additionalFiles).map { it.name to it.hash }.toMap(HashMap())
        )
    }

    /**
     * An empty map returns true. Otherwise every name must pass before the result is true.
     */
    internal suspend fun verifyAdditionalFileHashes(additionalFileHashMap: Map<String, String?>): Boolean {
        additionalFileHashMap.keys.forEach {
            // The name becomes the entity's pathSuffix, which decides both its temp path and
            // whether it counts as the main expansion pack.
            val appObbDownloadableEntity = AppObbDownloadableEntity().apply {
                pathSuffix = it
            }
            val obbTempFile = getTempFileForDownload(
                storageBehaviour = appObbDownloadableEntity.storageBehaviour,
                tempFileType = TempFileType.INTERNAL_TEMP
            )

            // Prefer the downloaded temp file, fall back to the installed expansion pack
            val hashIsValid = if (obbTempFile.exists()) {
                obbTempFile.hashIsSameWith(additionalFileHashMap[it]?.
                let { hash -> BigInteger(hash, RADIX_BIG_INTEGER) })
            } else {
                // With no temp file, the installed expansion pack is checked instead. A missing or
                // unresolved file gives false.
                getExistedExpansionPackFile(
                    isMainExpansionPack = appObbDownloadableEntity.isMainExpansionPack()
                )?.let { obbFile ->
                    obbFile.exists() && obbFile.hashIsSameWith(
                        additionalFileHashMap[it]?.let { hash -> BigInteger(hash, RADIX_BIG_INTEGER) })
                } ?: false
            }

            if (hashIsValid.not()) {
                return false
            }
        }
        return true
    }

    fun getEntityFile(storageBehaviour: StorageBehaviour): File? {
        return storageBehaviour.getEntityFile(context)
    }

    fun isDownloadTempFileExists(storageBehaviour: StorageBehaviour): Boolean {
        val tempFile = getTempFileForDownload(
            storageBehaviour = storageBehaviour,
            tempFileType = TempFileType.INTERNAL_TEMP
        )
        return tempFile.exists()
    }

    @Suppress("ReturnCount")
    suspend fun moveTempFileToExternalStorage(downloadComponent: DownloadComponent): Boolean {
        // Each part is looked up in internal temp storage first, then in external temp storage.
        // Parts found in neither place are skipped.
        downloadComponent.downloadableParts.forEach { downloadablePart ->
            var tempFile = getTempFileForDownload(
                storageBehaviour = downloadablePart.storageBehaviour,
                tempFileType = TempFileType.INTERNAL_TEMP
            )
            if (tempFile.exists().not()) {
                tempFile = getTempFileForDownload(
                    storageBehaviour = downloadablePart.storageBehaviour,
                    tempFileType = TempFileType.EXTERNAL_TEMP
                )
            }
            if (tempFile.exists()) {
                storageManager.moveFile(tempFile = tempFile, downloadablePart = downloadablePart)
            }
        }

        // Returns true whenever the loop completes; the result of moveFile is not checked here.
        return true
    }

    /**
     * Builds the base file followed by the splits in the order of splitNames. Returns null if any
     * path cannot be resolved or any file is missing.
     */
    fun getDownloadedSplits(splitNames: List<String>): List<File>? {
        val splitsFileList = mutableListOf<File>()

        val baseStorageBehaviour = AppSplitStorageBehaviour()
        baseStorageBehaviour.pathSuffix = AppSplitStorageBehaviour.BASE_FILE_SUFFIX
        val baseSplitFile = baseStorageBehaviour.getEntityFile(context) ?: return null

        val splitFileList = try {
            splitNames.map {
                AppSplitStorageBehaviour().apply { pathSuffix = it }.getEntityFile(context)
            }.requireNoNulls()
        } catch (e: IllegalArgumentException) {
            return null
        }

        splitsFileList.add(baseSplitFile)
        splitsFileList.addAll(splitFileList)

        // Returns the list only when every file exists. For example, base plus two splits with one
        // deleted yields null.
        return splitsFileList.takeIf { splits -> splits.any { it.exists().not() }.not() }
    }

    fun removeDownloadedSplits(removeTempFiles: Boolean = false) {
        val splitStorageBehaviour = AppSplitStorageBehaviour()

        // Deletes the whole splits directory, not only the files named by a particular download.
        splitStorageBehaviour.getSplitsParentFile(context)?.deleteRecursively()

        // Temporary split files are kept unless the caller asks for them to be removed too.
        if (removeTempFiles) {
            val tempSplitsFileParent = splitStorageBehaviour.getTempSplitsParentFile(context)
            tempSplitsFileParent?.deleteRecursively()
        }
    }

    fun isExternalFileExists(downloadableEntity: DownloadableEntity): Boolean {
        val externalFile = downloadableEntity.getExternalFile(context)
        return externalFile != null && externalFile.exists()
    }

    fun isExternalFileExists(storageBehaviour: StorageBehaviour): Boolean {
        val externalFile = storageBehaviour.getExternalFile(context)
        return externalFile != null && externalFile.exists()
    }

    /**
     * Defaults to the main expansion pack; passing false asks AppObbStorageBehaviour for the other
     * pack.
     */
    fun getExistedExpansionPackFile(isMainExpansionPack: Boolean = true): File? {
        return AppObbStorageBehaviour().getExternalExpansionPackFile(context, isMainExpansionPack)
    }

    fun removeFile(file: File) {
        storageManager.removeFile(file)
    }

    /**
     * Returns a one-element list when the apk exists and null otherwise, never an empty list.
     */
    fun getApkFiles(): List<File>? {
        val entityFile = AppStorageBehaviour().getEntityFile(context)
        return if (entityFile != null && entityFile.exists()) listOf(entityFile) else null
    }
}
