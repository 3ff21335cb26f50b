/*
 * Subclasses must implement four callbacks: resume from a breakpoint, the start of fetching, byte
 * progress for a block, and the end of the task. The empty overrides below absorb connection
 * trials, fresh starts, per-block connection events and per-block fetch end, so a subclass never
 * has to handle them.
 */
package dev.kiki.core.download.listener

import com.liulishuo.okdownload.DownloadListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause

/**
 * The downloader library's listener, reduced to the four callbacks the Downloader reacts to; the
 * other callbacks do nothing.
 */
abstract class DownloadLibraryCommunicator : DownloadListener {

    /**
     * Runs when the library resumes a task from stored breakpoint info; a restart from byte zero
     * goes to downloadFromBeginning, which does nothing here.
     */
    abstract override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo)

    abstract override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long)

    abstract override fun fetchProgress(task: DownloadTask, blockIndex: Int, increaseBytes: Long)

    /**
     * realCause is nullable, so when it is null a subclass has only cause to go on.
     */
    abstract override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?)

    override fun taskStart(task: DownloadTask) {}

    override fun connectTrialStart(task: DownloadTask, requestHeaderFields: MutableMap<String, MutableList<String>>) {}

    override fun connectTrialEnd(
        task: DownloadTask,
        responseCode: Int,
        responseHeaderFields: MutableMap<String, MutableList<String>>
    ) {}

    override fun downloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause) {}

    override fun connectStart(
        task: DownloadTask,
        blockIndex: Int,
        requestHeaderFields: MutableMap<String, MutableList<String>>
    ) {}

    override fun connectEnd(
        task: DownloadTask,
        blockIndex: Int,
        responseCode: Int,
        responseHeaderFields: MutableMap<String, MutableList<String>>
    ) {}

    /**
     * A block finishing is dropped here; the whole task's outcome arrives only through taskEnd.
     */
    override fun fetchEnd(task: DownloadTask, blockIndex: Int, contentLength: Long) {}
}
