/*
 * Storage failure status, detected by both isFailedForStorage and isDownloadFailed.
 */
package dev.kiki.core.download.model

object FailedStorage : DownloadStatus()
