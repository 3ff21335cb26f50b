/*
 * Data-free singleton status, compared by identity like its sibling objects.
 */
package dev.kiki.core.download.model

object Checking : DownloadStatus()
