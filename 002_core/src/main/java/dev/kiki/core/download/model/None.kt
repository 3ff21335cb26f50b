/*
 * Initial status of every part, restored by resets; nextDownloadPart selects parts in it.
 */
package dev.kiki.core.download.model

object None : DownloadStatus()
