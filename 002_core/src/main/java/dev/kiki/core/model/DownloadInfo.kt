/*
 * Gathers what is needed to download and install one app version: sources, hash, size, install
 * type, splits and extra files. The lists may be null, and splits and additional files default to
 * null when omitted.
 */
package dev.kiki.core.model

import dev.kiki.core.installer.model.InstallType

class DownloadInfo(
    val token: String,
    val urls: List<String>?,
    val hash: String,
    val size: Long,
    val packageDiffs: List<DiffDownloadInfo>?,
    val installType: InstallType,
    val versionCode: Long,
    val isAppBundle: Boolean,
    val appSplits: List<AdditionalDownloadInfo>? = null,
    val hasAdditionalFile: Boolean,
    val additionalFiles: List<AdditionalDownloadInfo>? = null,
    val installationSize: Long?,
)
