/*
 * Downloads a component's parts one at a time with OkDownload, writing each into a temp file from
 * the part's storage behaviour, and reports start, progress, pause, completion and failure to a
 * listener from coroutines on the IO dispatcher. startDownloadComponent must run first, because it
 * sets the lateinit component. It then checks free space and calls continueDownload, which
 * enqueues the next part. Each task end passes through handleTaskEnd and resolveEndCause, which
 * set the part's status and call continueDownload again, so the chain runs until the component
 * reports completed or failed. stopDownload cancels the current task, and cancelled ends are
 * ignored.
 */
package dev.kiki.core.download

import android.content.Context
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import dev.kiki.core.download.listener.DownloadLibraryCommunicator
import dev.kiki.core.download.listener.DownloadListener
import dev.kiki.core.download.model.Completed
import dev.kiki.core.download.model.DownloadComponent
import dev.kiki.core.download.model.DownloadablePart
import dev.kiki.core.download.model.Downloading
import dev.kiki.core.download.model.Failed
import dev.kiki.core.download.model.FailedStorage
import dev.kiki.core.extension.hashIsSameWith
import dev.kiki.core.extension.orFalse
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.storage.StorageHelper
import dev.kiki.core.storage.behaviour.base.TempFileType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class Downloader : CoroutineScope {

    /**
     * Resolved from the service locator on first use; if no entry is registered under the Context
     * class name, the cast throws.
     */
    private val context: Context by lazy {
        ServiceLocator.servicesMap[Context::class.java.name] as Context
    }

    @Suppress("DEPRECATION")
    private companion object {
        @Deprecated(FutureOptimization.BATCH_PROGRESS_UPDATES)
        const val MIN_TOTAL_LENGTH = 0L

        @Deprecated(FutureOptimization.BATCH_PROGRESS_UPDATES)
        const val PROGRESS_UPDATE_MILLIS = 500
    }

    /**
     * Every launch and runOnCoroutineScope call in this class runs on Dispatchers.IO, so listener
     * calls are asynchronous to whoever triggered them.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    private var downloadTask: DownloadTask? = null
    private var downloadListener: DownloadListener? = null
    /**
     * Holds the most recently queued progress report, so the next report and the task-end handling
     * can wait for it.
     */
    private var progressReport: Job? = null
    private lateinit var downloadComponent: DownloadComponent

    /**
     * Counts only bytes not already on disk: parts of 100 and 50 bytes, with the 50-byte part's
     * final or temp file present, require 100 bytes free in filesDir.
     */
    private fun hasEnoughSpace(): Boolean {
        var spaceNeeded: Long = 0
        var size: Long = 0

        downloadComponent.downloadableParts.forEach { downloadablePart ->
            if (downloadablePart.storageBehaviour.isFileExists(context)
                || downloadablePart.isTempFileExists(context)
            ) {
                spaceNeeded += downloadablePart.downloadSize
            }
            size += downloadablePart.downloadSize
        }

        spaceNeeded = size - spaceNeeded

        return StorageHelper.hasFreeSpace(context.filesDir, spaceNeeded)
    }

    /**
     * Completion is checked before failure, and if neither holds and there is no next part,
     * nothing is reported.
     */
    private fun continueDownload() {
        when {
            downloadComponent.isDownloadCompleted -> runOnCoroutineScope {
                downloadListener?.onDownloadCompleted(downloadComponent)
            }
            downloadComponent.isDownloadFailed -> runOnCoroutineScope {
                downloadListener?.onDownloadFailed(downloadComponent)
            }
            else -> downloadComponent.nextDownloadPart?.let { downloadablePart ->
                startDownloadPart(downloadablePart)
            }
        }
    }

    private fun startDownloadPart(downloadablePart: DownloadablePart) {
        val downloadURL = downloadablePart.downloadURL
        // A part without a URL is marked Failed at once, and continueDownload decides whether to
        // move on to another part or report the component's end state.
        if (downloadURL == null) {
            downloadablePart.status = Failed
            continueDownload()
        } else {
            // The temp file kind depends on whether the part is downloaded as a normal APK or as a
            // patch.
            val tempFileType = when {
                downloadablePart.isDownloadAPKNormally ->
                    TempFileType.INTERNAL_TEMP
                else ->
                    TempFileType.INTERNAL_PATCH_TEMP
            }
            val tempFile = downloadablePart.storageBehaviour.getTempDownloadFile(context, tempFileType)
            // One connection per task, with progress callbacks at most once per
            // PROGRESS_UPDATE_MILLIS.
            downloadTask = DownloadTask
                .Builder(downloadURL, tempFile)
                .setConnectionCount(1)
                .setFilename("")
                .setMinIntervalMillisCallbackProcess(PROGRESS_UPDATE_MILLIS)
                .build()

            // Enqueueing is asynchronous, and each part gets a fresh callback object that reads
            // the current downloadingPart.
            requireNotNull(downloadTask).enqueue(getDownloadListener())

            runOnCoroutineScope {
                downloadListener?.onDownloadStart()
            }
        }
    }

    private fun getDownloadListener(): DownloadLibraryCommunicator =
        object : DownloadLibraryCommunicator() {

            // On resume, the bytes already fetched (totalOffset) are added to the part's progress,
            // so later deltas continue from there.
            override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {
                launch {
                    downloadComponent.downloadingPart?.onProgressChanged(info.totalOffset)
                }
            }

            override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long) {
                downloadComponent.downloadingPart?.status = Downloading
            }

            // increaseBytes is the delta since the last callback, not a running total. It is
            // counted here, in callback order, so a later part's start cannot take it. Each report
            // waits for the one before it, and the part's end waits for the last one.
            override fun fetchProgress(task: DownloadTask, blockIndex: Int, increaseBytes: Long) {
                downloadComponent.downloadingPart?.onProgressChanged(increaseBytes)
                val previousReport = progressReport
                progressReport = launch {
                    previousReport?.join()
                    downloadListener?.onProgressChanged(downloadComponent)
                }
            }

            // Cancelled tasks come from stopDownload, so ignoring them keeps a pause from marking
            // the part failed or starting the next one.
            override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?) {
                if (cause != EndCause.CANCELED) {
                    handleTaskEnd(task, cause)
                }
            }
        }

    /**
     * With no part in progress, the end cannot be attributed, and the component is reported as
     * failed.
     */
    private fun handleTaskEnd(task: DownloadTask, cause: EndCause) {
        val downloadingPart = downloadComponent.downloadingPart
        if (downloadingPart == null) {
            runOnCoroutineScope {
                downloadListener?.onDownloadFailed(downloadComponent)
            }
            return
        }
        // Captured before launching so the end is handled only after every progress report queued
        // so far has run.
        val lastProgressReport = progressReport
        launch {
            lastProgressReport?.join()
            resolveEndCause(cause, task, downloadingPart)?.also { resolvedCause ->
                when (resolvedCause) {
                    EndCause.COMPLETED -> {
                        downloadingPart.status = Completed
                        continueDownload()
                    }
                    EndCause.ERROR -> {
                        // onDownloadFailed runs first, then the retry policy decides whether the
                        // part becomes Failed before continueDownload picks what comes next.
                        downloadingPart.onDownloadFailed()
                        failIfRetryExhausted(downloadingPart)
                        continueDownload()
                    }
                    EndCause.PRE_ALLOCATE_FAILED -> {
                        downloadingPart.status = FailedStorage
                        continueDownload()
                    }
                    EndCause.CANCELED -> {
                        // noop
                    }
                    else -> {
                        downloadingPart.status = Failed
                        continueDownload()
                    }
                }
            }
        }
    }

    /**
     * Returns null for CANCELED, which handleTaskEnd then skips, and passes through all other
     * causes except a COMPLETED task whose file hash does not match.
     */
    private fun resolveEndCause(
        cause: EndCause,
        task: DownloadTask,
        downloadablePart: DownloadablePart
    ): EndCause? {
        var resolvedCause: EndCause? = cause

        when (cause) {
            EndCause.COMPLETED -> {
                // A missing file yields false through orFalse, so it is treated like a hash
                // mismatch: the file is deleted and the end becomes ERROR.
                if (!task.file?.hashIsSameWith(downloadablePart.downloadHash()).orFalse()) {
                    task.file?.delete()
                    downloadablePart.hashNotSame()
                    resolvedCause = EndCause.ERROR
                }
            }
            EndCause.CANCELED -> resolvedCause = null
            else -> {
                // noop - does nothing
            }
        }
        return resolvedCause
    }

    private fun failIfRetryExhausted(downloadablePart: DownloadablePart) {
        if (!downloadablePart.downloadRetryPolicy.canRetry()) {
            downloadablePart.status = Failed
        }
    }

    @Suppress("SameParameterValue")
    private fun runOnCoroutineScope(func: suspend () -> Unit) {
        launch { func() }
    }

    fun setDownloadListener(downloadListener: DownloadListener) {
        this.downloadListener = downloadListener
    }

    /**
     * When space is short, only the first part is marked FailedStorage, and the listener is called
     * directly in the caller's coroutine rather than launched.
     */
    suspend fun startDownloadComponent(downloadComponent: DownloadComponent) {
        this.downloadComponent = downloadComponent

        if (hasEnoughSpace()) {
            continueDownload()
        } else {
            downloadComponent.downloadableParts.first().status = FailedStorage
            downloadListener?.onDownloadFailed(downloadComponent)
        }
    }

    /**
     * The paused notice is launched asynchronously, and the task is cancelled right away, so its
     * taskEnd arrives as CANCELED and is ignored.
     */
    fun stopDownload() {
        runOnCoroutineScope {
            downloadListener?.onDownloadPaused()
        }
        downloadTask?.cancel()
        downloadTask = null
    }
}
