/*
 * Serializable snapshot of a download's total bytes, downloaded bytes and progress.
 */
package dev.kiki.core.download.progress.model

import java.io.Serializable

class DownloadProgressInfo(
    val totalSize: Long,
    val progress: Int,
    val downloadedSize: Long
) : Serializable
