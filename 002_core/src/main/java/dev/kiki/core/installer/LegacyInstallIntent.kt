package dev.kiki.core.installer

import android.content.Context
import android.content.Intent
import dev.kiki.core.extension.toUri
import dev.kiki.core.helper.BuildInfo
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.storage.DownloadFileSystemHelper

/**
 * The system installer's intent for the downloaded APK, shared through the library's FileProvider
 * with read permission; null when no downloaded APK is there.
 */
internal fun createLegacyInstallIntent(context: Context): Intent? {
    val downloadFileSystemHelper =
        ServiceLocator.servicesMap[DownloadFileSystemHelper::class.java.name] as DownloadFileSystemHelper
    val buildInfo = ServiceLocator.servicesMap[BuildInfo::class.java.name] as BuildInfo
    val apkFile = downloadFileSystemHelper.getApkFiles()?.firstOrNull() ?: return null
    return Intent(Intent.ACTION_VIEW)
        .setDataAndType(apkFile.toUri(buildInfo, context), "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
