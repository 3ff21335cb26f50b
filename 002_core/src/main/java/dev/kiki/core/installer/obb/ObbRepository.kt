package dev.kiki.core.installer.obb

import dev.kiki.core.installer.model.AppDownloaderModel
import dev.kiki.core.model.AdditionalDownloadInfo
import dev.kiki.core.servicelocator.ServiceLocator

/**
 * Handles OBB installation.
 */
internal class ObbRepository {

    /**
     * Resolved on first use, so ObbFileDataSource must be registered in ServiceLocator before any
     * installation; a missing entry fails the cast.
     */
    private val obbFileDataSource by lazy<ObbFileDataSource> {
        ServiceLocator.servicesMap[ObbFileDataSource::class.java.name] as ObbFileDataSource
    }

    /**
     * Create/perform obb installation. Currently copies obb files to ext storage.
     *
     * @param appDownloaderModel Model holding the obb files to copy to ext storage
     */
    suspend fun createObbInstallation(appDownloaderModel: AppDownloaderModel): ObbInstallationStatus {
        val appAdditionalFiles = appDownloaderModel.appAdditionalFiles
        // A null or empty file list counts as failure, not as a successful no-op.
        return if (appAdditionalFiles.isNullOrEmpty()) {
            ObbInstallationStatus.STATUS_FAILURE
        } else {
            // Only the data source's boolean decides the status; partial moves are not reported.
            if (moveObbTempFiles(appAdditionalFiles)) {
                ObbInstallationStatus.STATUS_SUCCESS
            } else {
                ObbInstallationStatus.STATUS_FAILURE
            }
        }
    }

    /**
     * Moves the temporary obb files to ext storage.
     *
     * @param appAdditionalFileDownloadInfoList Additional files to move.
     */
    private suspend fun moveObbTempFiles(appAdditionalFileDownloadInfoList: List<AdditionalDownloadInfo>): Boolean {
        return obbFileDataSource.moveObbTempFilesToExternalStorage(
            appAdditionalFileDownloadInfoList
        )
    }

}
