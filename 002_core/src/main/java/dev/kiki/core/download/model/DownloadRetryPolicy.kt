/*
 * Counts failures; canRetry increments first, so it returns true on the first three calls and
 * false from the fourth on.
 */
package dev.kiki.core.download.model

class DownloadRetryPolicy {
    var failedCount = 0
        private set

    fun canRetry(): Boolean {
        failedCount += 1
        return failedCount < MAX_RETRY_COUNT
    }

    private companion object {
        const val MAX_RETRY_COUNT = 4
    }
}
