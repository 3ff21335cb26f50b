package dev.kiki.core.installer.apksource

import java.io.IOException
import java.io.InputStream

/**
 * Walk the source as hasNextApk, then popApk to make that apk current, then apkLength and
 * openApkInputStream for it.
 */
interface ApkSource {
    /**
     * The length of all apks contained in the source, in bytes.
     */
    val sourceLength: Long

    /**
     * Returns if there is at least one pending apk.
     */
    @Throws(IndexOutOfBoundsException::class)
    fun hasNextApk(): Boolean

    /**
     * The length of the current apk.
     */
    val apkLength: Long?

    /**
     * Moves the first element to the current apk.
     */
    fun popApk()

    /**
     * Opens an input stream for the current apk, where one can read the contents of the current APK.
     */
    @Throws(IOException::class)
    fun openApkInputStream(): InputStream?
}
