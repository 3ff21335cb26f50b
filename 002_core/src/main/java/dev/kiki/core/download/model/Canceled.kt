/*
 * Singleton status with no data, one of DownloadStatus's sealed subclasses.
 */
package dev.kiki.core.download.model

object Canceled : DownloadStatus()
