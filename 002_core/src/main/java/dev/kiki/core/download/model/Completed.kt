/*
 * Finished status; DownloadComponent treats a download as done only when every part reaches it.
 */
package dev.kiki.core.download.model

object Completed : DownloadStatus()
