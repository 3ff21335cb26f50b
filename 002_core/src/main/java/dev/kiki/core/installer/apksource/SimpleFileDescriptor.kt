/*
 * FileDescriptor backed by a java.io.File on local storage.
 */
package dev.kiki.core.installer.apksource

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

class SimpleFileDescriptor(private val file: File) : FileDescriptor {
    override fun name(): String = file.name

    @Throws(SecurityException::class)
    override fun length(): Long = file.length()

    @Throws(FileNotFoundException::class, SecurityException::class)
    override fun open(): InputStream = FileInputStream(file)
}
