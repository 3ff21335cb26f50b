/*
 * Hashes, creates parent directories for, moves and shares files. The SHA-1 digest is read in 16
 * KiB chunks and returned as a non-negative BigInteger. A move first tries a rename, then falls
 * back to copying bytes and deleting the source. Progress goes to a suspending callback, which the
 * flow variant turns into emissions.
 */
package dev.kiki.core.extension

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import dev.kiki.core.helper.BuildInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Any failure, such as a missing or unreadable file, yields null; signum 1 keeps the value
 * non-negative whatever the digest's first byte.
 */
fun File.hash(): BigInteger? = try {
    val bufferLength = 1024 * 16
    val buffer = ByteArray(bufferLength)
    BigInteger(1, calculateSHASum(buffer))
} catch (e: Exception) {
    null
}

/**
 * A null hash counts as a match without reading the file.
 */
fun File.hashIsSameWith(hash: BigInteger?): Boolean = hash?.let { hash() == it } ?: true

private fun File.calculateSHASum(buffer: ByteArray): ByteArray {
    val sha1 = MessageDigest.getInstance("SHA-1")
    FileInputStream(this).use { fis ->
        var byteCount: Int = fis.read(buffer)
        while (byteCount > 0) {
            sha1.update(buffer, 0, byteCount)
            byteCount = fis.read(buffer)
        }
    }
    return sha1.digest()
}

fun File.createParentFileIfNeeded() {
    try {
        val dir = parentFile
        if (dir != null && !dir.exists()) {
            dir.mkdirs()
        }
    } catch (ex: Exception) {
        // ignore
    }
}

suspend fun File.moveTo(destination: File): Boolean = moveToWithProgressChange(destination)

suspend fun File.moveToFlow(destination: File): Flow<Int> = flow {
    // A failed move ends the flow with an error, so collectors never take it for done.
    if (!moveToWithProgressChange(destination) { emit(it) }) error("moving $name failed")
}

/**
 * Every exception becomes a false result rather than being thrown.
 */
private suspend fun File.moveToWithProgressChange(destination: File, progressChange: suspend (Int) -> Unit = {}): Boolean {
    var input: InputStream? = null
    var output: OutputStream? = null
    return try {
        // A destination with no parent directory fails before anything is touched.
        if (destination.parentFile == null) error("parent file is null")
        destination.createParentFileIfNeeded()
        // A successful rename reports 100 at once; otherwise the bytes are copied.
        if (renameTo(destination)) {
            progressChange(100)
            true
        } else {
            val buffer = ByteArray(1024)
            val fileInput = FileInputStream(this)
            input = fileInput
            val fileOutput = FileOutputStream(destination)
            output = fileOutput
            var size: Int = fileInput.read(buffer)
            var currentSize = 0
            while (size != -1) {
                fileOutput.write(buffer, 0, size)
                currentSize += size
                size = fileInput.read(buffer)
                // Progress here is the count of bytes copied so far, not a percentage: a 3000-byte
                // file reports 1024, 2048, 3000.
                progressChange(currentSize)
            }
            // The source file is removed only once all of it has been copied.
            delete()
            true
        }
    } catch (ex: Exception) {
        false
    } finally {
        // The streams are closed whatever the outcome.
        input?.close()
        output?.flush()
        output?.close()
    }
}

fun File.toUri(buildInfo: BuildInfo, context: Context): Uri {
    // API 24 and up get a content Uri from the FileProvider whose authority is the package name
    // plus a fixed suffix; older versions get a file Uri.
    return if (buildInfo.isApiLevelAndUp(Build.VERSION_CODES.N)) {
        FileProvider.getUriForFile(
            context,
            context.applicationContext.packageName + ".kiki.core.provider",
            this
        )
    } else {
        Uri.fromFile(this)
    }
}
