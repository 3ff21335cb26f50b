/*
 * Data-free singleton status, comparable with == like the other status objects.
 */
package dev.kiki.core.download.model

object Preparing : DownloadStatus()
