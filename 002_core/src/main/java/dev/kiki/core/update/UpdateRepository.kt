package dev.kiki.core.update

import dev.kiki.core.installer.model.AppDownloaderModel
import dev.kiki.core.model.DownloadInfo

/**
 * hash is parsed as base 16, so "ff" gives 255. Text that is not hex throws NumberFormatException.
 */
internal fun DownloadInfo.toAppDownloadModel(): AppDownloaderModel {
    return AppDownloaderModel(
        hash = this.hash.toBigInteger(16),
        fileSize = size,
        type = installType,
        isAppBundle = isAppBundle,
        splits = appSplits,
        additionalFiles = additionalFiles,
        hasAdditionalFile = hasAdditionalFile,
        installationSize = installationSize,
    )
}
