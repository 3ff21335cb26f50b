/*
 * Status of a part in transfer; not Completed, so downloadingPart can return it.
 */
package dev.kiki.core.download.model

object Downloading : DownloadStatus()
