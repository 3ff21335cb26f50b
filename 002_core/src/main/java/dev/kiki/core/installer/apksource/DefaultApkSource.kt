/*
 * Walks a queue of file descriptors one at a time: hasNextApk checks the queue, popApk takes the
 * head as current, and the stream and length calls then read that current entry.
 */
package dev.kiki.core.installer.apksource

import java.io.FileNotFoundException
import java.io.InputStream

class DefaultApkSource(
    private val pendingApks: MutableList<FileDescriptor>
) : ApkSource {
    private var currentApk: FileDescriptor? = null

    override fun hasNextApk() = pendingApks.isNotEmpty()

    override fun popApk() {
        // Throws IndexOutOfBoundsException on an empty queue, so check hasNextApk first.
        currentApk = pendingApks.removeAt(0)
    }

    @Throws(FileNotFoundException::class)
    override fun openApkInputStream(): InputStream? = currentApk?.open()

    override val apkLength: Long? get() = currentApk?.length()

    /**
     * Counts only entries still queued, so it shrinks after each popApk.
     */
    override val sourceLength: Long get() = pendingApks.sumOf { it.length() }
}
