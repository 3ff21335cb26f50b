/*
 * Generic failure status; isDownloadFailed counts it alongside FailedStorage.
 */
package dev.kiki.core.download.model

object Failed : DownloadStatus()
