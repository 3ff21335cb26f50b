/*
 * Sealed base for the per-part status objects, which callers compare by identity.
 */
package dev.kiki.core.download.model

sealed class DownloadStatus
