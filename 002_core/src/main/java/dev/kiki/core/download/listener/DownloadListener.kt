/*
 * Suspending callbacks for a download's start, pause, progress, failure and completion; three of
 * them receive the whole DownloadComponent.
 */
package dev.kiki.core.download.listener

import dev.kiki.core.download.model.DownloadComponent

interface DownloadListener {
    suspend fun onDownloadCompleted(downloadComponent: DownloadComponent)
    suspend fun onDownloadStart()
    suspend fun onDownloadPaused()
    suspend fun onDownloadFailed(downloadComponent: DownloadComponent)
    suspend fun onProgressChanged(downloadComponent: DownloadComponent)
}
