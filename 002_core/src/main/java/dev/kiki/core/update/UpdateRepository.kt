/*
 * Drives the update download lifecycle, starting from a DownloadInfo that is either passed in or
 * fetched through UpdateRemoteDataSource. If completed files are already present it goes straight
 * to completion; otherwise it hands a DownloadComponent to the shared Downloader and reacts to
 * that Downloader's listener callbacks. Every status change goes through broadcastDownloadState,
 * which informs UpdateStateUseCase before emitting on downloadState, while progress goes to
 * progressFlow. A finished download is either moved to external storage directly or, for a diff
 * part, patched first and restarted if patching fails. It also clears stored files when the
 * installed version code changes.
 */
package dev.kiki.core.update

import android.content.Context
import dev.kiki.core.data.entity.Either
import dev.kiki.core.data.entity.getOrNull
import dev.kiki.core.data.entity.isSuccessful
import dev.kiki.core.datasource.AppInfoDataSource
import dev.kiki.core.download.Downloader
import dev.kiki.core.download.diff.patchDownloadedFile
import dev.kiki.core.download.listener.DownloadListener
import dev.kiki.core.download.model.Canceled
import dev.kiki.core.download.model.Checking
import dev.kiki.core.download.model.Completed
import dev.kiki.core.download.model.DownloadComponent
import dev.kiki.core.download.model.DownloadStatus
import dev.kiki.core.download.model.Downloading
import dev.kiki.core.download.model.DownloadablePart
import dev.kiki.core.download.model.Failed
import dev.kiki.core.download.model.FailedStorage
import dev.kiki.core.download.model.Preparing
import dev.kiki.core.download.model.RADIX_BIG_INTEGER
import dev.kiki.core.download.progress.model.DownloadProgressInfo
import dev.kiki.core.extension.orTrue
import dev.kiki.core.helper.PackageManager
import dev.kiki.core.installer.UpdateStateUseCase
import dev.kiki.core.installer.model.AppDownloaderModel
import dev.kiki.core.model.DownloadInfo
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.storage.DownloadFileSystemHelper
import dev.kiki.core.storage.behaviour.AppObbStorageBehaviour
import dev.kiki.core.storage.behaviour.AppSplitStorageBehaviour
import dev.kiki.core.storage.behaviour.AppStorageBehaviour
import dev.kiki.core.storage.behaviour.base.TempFileType
import dev.kiki.core.storage.fecade.StorageManager
import dev.kiki.core.update.datasource.ApplicationStatusLocalDataSource
import dev.kiki.core.update.response.UpdateInfoResponseDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class UpdateRepository {
    /**
     * Created eagerly, but its own dependencies resolve lazily on the first request.
     */
    private var remoteDataSource = UpdateRemoteDataSource()

    private val context by lazy { ServiceLocator.servicesMap[Context::class.java.name] as Context }

    private val downloadFileSystemHelper by lazy {
        ServiceLocator.servicesMap[DownloadFileSystemHelper::class.java.name] as DownloadFileSystemHelper
    }

    private val updateStateUseCase by lazy {
        ServiceLocator.servicesMap[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
    }

    private val applicationStatusLocalDataSource by lazy {
        ServiceLocator.servicesMap[ApplicationStatusLocalDataSource::class.java.name] as ApplicationStatusLocalDataSource
    }

    private val storageManager by lazy { ServiceLocator.servicesMap[StorageManager::class.java.name] as StorageManager }

    private val downloader by lazy { ServiceLocator.servicesMap[Downloader::class.java.name] as Downloader }

    private val appInfoDataSource by lazy { ServiceLocator.servicesMap[AppInfoDataSource::class.java.name] as AppInfoDataSource }

    /**
     * With default MutableSharedFlow settings there is no replay and no buffer. emit therefore
     * suspends until every current collector receives the value, and values emitted with no
     * collectors are dropped, so late subscribers miss earlier progress and states.
     */
    private val progressSharedFlow = MutableSharedFlow<DownloadProgressInfo>()
    val progressFlow: Flow<DownloadProgressInfo> = progressSharedFlow

    private val downloadStateSharedFlow = MutableSharedFlow<DownloadStatus>()
    val downloadState: Flow<DownloadStatus> = downloadStateSharedFlow

    /**
     * Replaced on every handleDownloadInfo call and stays null until the first one; it is not
     * cleared on failure or stop.
     */
    var downloadInfo: AppDownloaderModel? = null
        private set

    /**
     * Changed only by listener callbacks: true after onDownloadStart, false after a completed,
     * paused or failed callback.
     */
    var isDownloadRunning: Boolean = false
        private set

    /**
     * Constructing the repository resolves downloader immediately, so Downloader must already be
     * in ServiceLocator at construction time.
     */
    init {
        downloader.setDownloadListener(getDownloadListener())
    }

    private fun getDownloadListener() = object : DownloadListener {
        override suspend fun onDownloadStart() {
            isDownloadRunning = true
            broadcastDownloadState(Downloading)
        }

        // Checking is broadcast first; Completed follows on success, or a restarted download
        // follows when a diff patch fails.
        override suspend fun onDownloadCompleted(downloadComponent: DownloadComponent) {
            isDownloadRunning = false
            broadcastDownloadState(Checking)
            handleComponentDownload(downloadComponent)
        }

        // A pause is reported to observers as Canceled, the same status stopUpdate sends.
        override suspend fun onDownloadPaused() {
            isDownloadRunning = false
            broadcastDownloadState(Canceled)
        }

        override suspend fun onProgressChanged(downloadComponent: DownloadComponent) {
            progressSharedFlow.emit(
                DownloadProgressInfo(
                    downloadComponent.totalDownloadSize,
                    downloadComponent.downloadProgress,
                    downloadComponent.downloadedSize
                )
            )
        }

        override suspend fun onDownloadFailed(downloadComponent: DownloadComponent) {
            isDownloadRunning = false
            broadcastDownloadState(
                if (downloadComponent.isFailedForStorage) {
                    FailedStorage
                } else {
                    Failed
                }
            )
        }
    }

    private fun removeOldFiles() {
        storageManager.removeFile(AppStorageBehaviour(), true)
        storageManager.removeFile(AppSplitStorageBehaviour(), true)
        storageManager.removeFile(AppObbStorageBehaviour(), true)
    }

    internal suspend fun getUpdateInfo(): Either<UpdateInfoResponseDto> {
        return remoteDataSource.getUpdateInfo(appInfoDataSource.getAppToken())
    }

    @JvmOverloads
    suspend fun startUpdate(downloadInfoResponse: DownloadInfo? = null) {
        // Preparing is sent before any network call, so observers see it even when fetching the
        // download info then fails.
        broadcastDownloadState(Preparing)
        if (downloadInfoResponse != null) {
            handleDownloadInfo(downloadInfoResponse)
        } else {
            val apiResponse =
                remoteDataSource.getDownloadInfo(appInfoDataSource.getAppToken())

            if (apiResponse.isSuccessful()) {
                // A successful Either that carries null would throw here instead of broadcasting
                // Failed.
                handleDownloadInfo(requireNotNull(apiResponse.getOrNull()))
            } else {
                broadcastDownloadState(Failed)
            }
        }
    }

    private suspend fun handleDownloadInfo(downloadInfo: DownloadInfo) {
        this.downloadInfo = downloadInfo.toAppDownloadModel()

        val downloadComponent = DownloadComponent.fromDownloadInfo(context, downloadInfo)

        // When completed files already exist, no download starts and the state moves directly to
        // Completed after the move to external storage.
        if (downloadFileSystemHelper.isAppCompletedFilesAvailable(downloadInfo)) {
            handleDownloadCompleted(downloadComponent)
        } else {
            startDownload(downloadComponent)
        }
    }

    /**
     * The use case is notified before the flow emits. Because emit suspends until collectors
     * receive it, this call can wait on slow collectors.
     */
    suspend fun broadcastDownloadState(newStatus: DownloadStatus) {
        updateStateUseCase.downloadStatusChanged(newStatus)
        downloadStateSharedFlow.emit(newStatus)
    }

    suspend fun stopUpdate() {
        broadcastDownloadState(Canceled)
        downloader.stopDownload()
    }

    private suspend fun startDownload(downloadComponent: DownloadComponent) {
        downloader.startDownloadComponent(downloadComponent)
    }

    private suspend fun handleComponentDownload(downloadComponent: DownloadComponent) {
        val suitablePart = downloadComponent.diffSuitablePart

        // orTrue makes a missing diff part take the normal path. For example, a null
        // diffSuitablePart gives true and goes to handleDownloadCompleted. A non-null part with
        // isDownloadAPKNormally false goes to patching, where requireNotNull cannot fail because
        // the null case never reaches it.
        if (suitablePart?.isDownloadAPKNormally.orTrue()) {
            //Normal apk download path
            handleDownloadCompleted(downloadComponent)
        } else {
            //Diff download path, the downloaded file has to be patched
            patchDownloadFile(requireNotNull(suitablePart), downloadComponent)
        }
    }

    private suspend fun handleDownloadCompleted(downloadComponent: DownloadComponent) {
        downloadFileSystemHelper.moveTempFileToExternalStorage(downloadComponent)
        broadcastDownloadState(Completed)
    }

    private suspend fun patchDownloadFile(
        diffPart: DownloadablePart,
        downloadComponent: DownloadComponent
    ) {
        // The downloaded diff sits in the patch temp file and the old file in the internal temp
        // file; the expected hash of the result is passed to patchDownloadedFile.
        val diffFile =
            diffPart.storageBehaviour.getTempDownloadFile(context, TempFileType.INTERNAL_PATCH_TEMP)
        val oldFile = diffPart.storageBehaviour.getTempDownloadFile(context, TempFileType.INTERNAL_TEMP)

        val patchResult =
            patchDownloadedFile(
                context,
                diffFile,
                oldFile,
                diffPart.completedDownloadHash
            )

        // On failure only the diff temp file is deleted. The component is marked via
        // errorWhilePatchingDiff and the download restarts, and no Completed state is sent for
        // this attempt.
        if (!patchResult.isSuccessful) {
            diffFile.delete()
            //Mark the component as failed and start the download again
            downloadComponent.errorWhilePatchingDiff()
            startDownload(downloadComponent)
            return
        }

        downloadFileSystemHelper.moveTempFileToExternalStorage(downloadComponent)
        broadcastDownloadState(Completed)
    }

    suspend fun onCancelInstallHappened() {
        updateStateUseCase.onInstallCanceled()
    }

    /**
     * Returns true only when the installed version code differs from the stored one; in that case
     * it also deletes the app, split and OBB files and stores the new version, so a second call
     * returns false.
     */
    fun checkOldFileNeedToBeDeleted(): Boolean {
        val currentVersion = PackageManager.getInstalledVersionCode(context)
        val oldVersion = applicationStatusLocalDataSource.version

        return if (currentVersion != oldVersion) {
            removeOldFiles()
            applicationStatusLocalDataSource.version = currentVersion
            true
        } else {
            false
        }
    }
}

/**
 * The hash string is parsed with RADIX_BIG_INTEGER; toBigInteger throws NumberFormatException if
 * it contains digits invalid for that radix.
 */
internal fun DownloadInfo.toAppDownloadModel(): AppDownloaderModel {
    return AppDownloaderModel(
        hash = this.hash.toBigInteger(RADIX_BIG_INTEGER),
        size = size,
        installType = installType,
        isAppBundle = isAppBundle,
        appSplits = appSplits,
        appAdditionalFiles = additionalFiles,
        hasAdditionalFile = hasAdditionalFile,
        installationSize = installationSize,
    )
}
