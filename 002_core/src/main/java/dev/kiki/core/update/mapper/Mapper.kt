/*
 * Converts the update, download, diff and SDK config response DTOs into core models, and turns
 * ErrorModel variants into UpdateInfoException subtypes. The download mapping calls the diff and
 * additional-file mappers on each item of its nested lists, and a null list stays null.
 */
package dev.kiki.core.update.mapper

import dev.kiki.core.data.entity.ErrorModel
import dev.kiki.core.download.model.RADIX_BIG_INTEGER
import dev.kiki.core.download.response.AdditionalDownloadInfoDto
import dev.kiki.core.download.response.DiffDownloadInfoDto
import dev.kiki.core.download.response.DownloadInfoResponseDto
import dev.kiki.core.install.NetworkException
import dev.kiki.core.install.ServerException
import dev.kiki.core.install.UnknownException
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.installer.model.InstallType
import dev.kiki.core.model.AdditionalDownloadInfo
import dev.kiki.core.model.DiffDownloadInfo
import dev.kiki.core.model.DownloadInfo
import dev.kiki.core.model.SDKConfig
import dev.kiki.core.update.UpdateType
import dev.kiki.core.update.model.UpdateInfo
import dev.kiki.core.update.response.SDKConfigResponseDto
import dev.kiki.core.update.response.UpdateInfoResponseDto

import java.math.BigInteger

fun UpdateInfoResponseDto.toUpdateInfo(): UpdateInfo {
    // An updateType outside the enum's index range falls back to the first UpdateType; for
    // example, with three values, both -1 and 3 give values()[0], while 2 gives the third value.
    val type = if (updateType >= 0 && updateType <= UpdateType.values().lastIndex) {
        UpdateType.values()[updateType]
    } else {
        UpdateType.values()[0]
    }

    // These arguments are positional, so their order must match the parameter order of
    // UpdateInfo's constructor.
    return UpdateInfo(
        availableVersionCode,
        type,
        name,
        description,
        releaseNotes,
        availableVersionName,
        downloadSize
    )
}

fun DownloadInfoResponseDto.toDownloadInfo(): DownloadInfo {
    return DownloadInfo(
        token = token,
        urls = urls,
        hash = hash,
        size = size,
        packageDiffs = packageDiffs?.map { it.toDiffDownloadInfo() },
        installType = InstallType.getTypeOrDefault(installType),
        versionCode = versionCode,
        isAppBundle = isAppBundle,
        appSplits = appSplits?.map { it.toAdditionalDownloadInfo() },
        hasAdditionalFile = hasAdditionalFile,
        additionalFiles = additionalFiles?.map { it.toAdditionalDownloadInfo() },
        installationSize = installationSize
    )
}

fun DiffDownloadInfoDto.toDiffDownloadInfo(): DiffDownloadInfo {
    // The hash string is parsed in radix RADIX_BIG_INTEGER; a string that is not a valid number in
    // that radix makes BigInteger throw NumberFormatException, which fails the whole download
    // mapping.
    return DiffDownloadInfo(
        url = urls,
        size = size,
        hash = BigInteger(hash, RADIX_BIG_INTEGER),
        upgradeVersionCode = upgradeVersionCode,
        oldVersionHash = oldVersionHash
    )
}

/**
 * cdnUrls is carried over unchanged.
 */
private fun AdditionalDownloadInfoDto.toAdditionalDownloadInfo(): AdditionalDownloadInfo {
    return AdditionalDownloadInfo(
        size = size,
        hash = hash,
        name = name,
        cdnUrls = cdnUrls
    )
}

fun ErrorModel.toUpdateInfoException(): UpdateInfoException {
    // Connection and HTTP failures both become NetworkException, and any variant not listed falls
    // to UnknownException.
    return when (this) {
        is ErrorModel.Server -> ServerException(this)
        is ErrorModel.NetworkConnection, is ErrorModel.Http -> NetworkException(this)
        else -> UnknownException(this)
    }
}

fun SDKConfigResponseDto.toSdkConfig(): SDKConfig {
    // Only shareLink is read from the response.
    return SDKConfig(shareLink = shareLink)
}
