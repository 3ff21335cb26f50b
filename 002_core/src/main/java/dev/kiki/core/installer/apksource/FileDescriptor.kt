/*
 * Minimal file view used to name, size and read the contents of an APK.
 */
package dev.kiki.core.installer.apksource

import java.io.FileNotFoundException
import java.io.InputStream

interface FileDescriptor {
    fun name(): String?

    @Throws(SecurityException::class)
    fun length(): Long

    @Throws(FileNotFoundException::class, SecurityException::class)
    fun open(): InputStream?
}
