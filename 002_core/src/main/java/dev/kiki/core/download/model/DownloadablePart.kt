/*
 * Tracks one downloadable file: its storage location, mirror URLs, expected hash and size, current
 * status and accumulated progress. A part built with diff info starts in diff mode, where
 * downloadHash, downloadURL and getDownloadSize answer for the diff; forceDownloadAPKNormally
 * switches it to the full file and resets its progress. URL choice depends on urlIndex, which
 * onDownloadFailed advances, and on the failure count in downloadRetryPolicy. Callers set status
 * and contentLength directly.
 */
package dev.kiki.core.download.model

import android.content.Context
import dev.kiki.core.download.progress.model.DownloadProgressInfo
import dev.kiki.core.model.DiffDownloadInfo
import dev.kiki.core.storage.behaviour.StorageBehaviour
import java.math.BigInteger

open class DownloadablePart(
        val storageBehaviour: StorageBehaviour,
        val downloadUrls: List<String>,
        private val _downloadHash: BigInteger?,
        val name: String? = null,
        internal val downloadSize: Long = 0,
        private val diffDownloadInfo: DiffDownloadInfo?
) {

    var status : DownloadStatus = None
    /**
     * Set by callers; once positive it overrides the listed sizes in getDownloadSize.
     */
    var contentLength : Long = 0
    private val diffDownload = diffDownloadInfo != null
    private var downloadAPKNormally = !diffDownload
    fun downloadHash(): BigInteger? =
        if (downloadAPKNormally) _downloadHash else diffDownloadInfo?.hash
    /**
     * Always the full-file hash, whichever mode is active.
     */
    val completedDownloadHash: BigInteger? get() = _downloadHash
    val downloadURL: String?
        get() = if (downloadAPKNormally) getNormalDownloadUrl() else diffDownloadUrl
    /**
     * A positive contentLength wins; otherwise the full or diff size is used, e.g. contentLength 0
     * in diff mode with a diff size of 300 gives 300. The !! relies on diff mode existing only
     * when diffDownloadInfo is non-null, as the constructor sets it.
     */
    fun getDownloadSize(): Long {
        var size = contentLength
        if (size <= 0) {
            if (isDownloadAPKNormally) size = downloadSize
            else size = diffDownloadInfo!!.size
        }
        return size
    }
    /**
     * The diff URL is used only on the first attempt, with urlIndex 0 and a non-empty list;
     * otherwise merely reading this property switches the part to full mode and returns the normal
     * URL.
     */
    private val diffDownloadUrl: String?
        get() =
            if (canUseDiffUrls()) { diffDownloadInfo?.url!![urlIndex] }
            else {
                forceDownloadAPKNormally()
                downloadURL
            }
    private var urlIndex = 0

    private fun canUseDiffUrls(): Boolean {
        return urlIndex < (if (diffDownloadInfo == null || diffDownloadInfo.url == null) 0
        else diffDownloadInfo.url.size) &&
                urlIndex == 0 && downloadRetryPolicy.failedCount == 0
    }

    private fun getNormalDownloadUrl(): String? {
        return if (urlIndex < downloadUrls.size) downloadUrls[urlIndex] else null
    }

    /**
     * After a failed attempt the next listed URL is tried; the last one takes the remaining retries.
     */
    fun onDownloadFailed() {
        // With zero or one URL the index stays at 0.
        if (urlIndex < downloadUrls.size - 1) urlIndex++
    }

    val downloadRetryPolicy = DownloadRetryPolicy()

    /**
     * Besides the mode switch, this clears contentLength, urlIndex and status and replaces the
     * progress record, so the full file restarts from the first URL.
     */
    private fun forceDownloadAPKNormally() {
        contentLength = 0
        downloadAPKNormally = true
        urlIndex = 0
        status = None
        latestDownloadProgressInfo = DownloadProgressInfo(downloadSize, 0, 0L)
    }

    val isDownloadAPKNormally: Boolean
        get() = downloadAPKNormally
    private var latestDownloadProgressInfo: DownloadProgressInfo =
        DownloadProgressInfo(0L, 0, 0L)

    /**
     * Adds to a running total, so callers pass bytes since the last call; e.g. 200 then 300
     * against a downloadSize of 1000 gives 500 bytes and 50 percent, computed from downloadSize
     * rather than contentLength.
     */
    fun onProgressChanged(newDownloadedSize: Long) {
        val totalDownloadedSize = latestDownloadProgressInfo.downloadedSize + newDownloadedSize
        val progress = (totalDownloadedSize * 100.0f / downloadSize).toFloat()
        latestDownloadProgressInfo = DownloadProgressInfo(
                totalSize = downloadSize,
                progress = progress.toInt(),
                downloadedSize = totalDownloadedSize,
        )
    }

    val downloadedSize: Long
        get() = latestDownloadProgressInfo.downloadedSize

    fun errorWhilePatchingDiff() {
        forceDownloadAPKNormally()
    }

    fun isFileExists(context: Context): Boolean {
        return storageBehaviour.isFileExists(context)
    }

    fun isTempFileExists(context: Context): Boolean {
        return storageBehaviour.isTempFileExists(context)
    }

    /**
     * Returns the part to None with zeroed progress so nextDownloadPart selects it again; mode and
     * URL index are kept.
     */
    fun hashNotSame() {
        status = None
        latestDownloadProgressInfo = DownloadProgressInfo(0L, 0, 0L)
    }

}
