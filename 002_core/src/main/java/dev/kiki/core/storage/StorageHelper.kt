/*
 * Decides whether the filesystem that holds a file has room for a requested byte count on top of a
 * fixed reserve.
 */
package dev.kiki.core.storage

import android.os.Build
import android.os.StatFs
import java.io.File

const val MIN_FREE_SPACE = 5 * 1024 * 1024
const val DEFAULT_FREE_SPACE = 20 * 1024 * 1024L

object StorageHelper {

    fun hasFreeSpace(file: File, requiredByte: Long = DEFAULT_FREE_SPACE): Boolean {
        val parentFile = file.parentFile
        // Stats the parent directory when it exists, otherwise the file itself; if neither exists,
        // the fallback below makes the check return false for any non-negative request.
        val statFs = when {
            parentFile?.exists() == true -> StatFs(file.parent)
            file.exists() -> StatFs(file.path)
            else -> null
        }

        val availableBytes = statFs?.let {
            // The long getters from API 18 avoid int overflow on large volumes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                statFs.blockSizeLong * statFs.availableBlocksLong
            } else {
                statFs.blockSize.toLong() * statFs.availableBlocks.toLong()
            }
        } ?: MIN_FREE_SPACE.toLong()

        // With the defaults, 20 MiB + 5 MiB = 26214400 bytes must be strictly exceeded.
        return availableBytes > requiredByte + MIN_FREE_SPACE
    }

}
