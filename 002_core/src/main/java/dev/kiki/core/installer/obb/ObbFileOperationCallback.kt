package dev.kiki.core.installer.obb

/**
 * Callback to get the progress of ObbFileOperation.
 */
interface ObbFileOperationCallback {
    /**
     * Triggered while reporting the copy progress.
     *
     * @param progress Copy progress.
     */
    fun onCopyFileProgressChanged(progress: Int) {}
}
