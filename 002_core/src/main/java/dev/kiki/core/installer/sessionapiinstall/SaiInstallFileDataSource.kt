package dev.kiki.core.installer.sessionapiinstall

import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi
import dev.kiki.core.installer.apksource.ApkSource
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.storage.DownloadFileSystemHelper
import java.io.File
import java.io.InputStream
import java.io.OutputStream

@Suppress("BlockingMethodInNonBlockingContext")
class SaiInstallFileDataSource {
    private val downloadFileSystemHelper by lazy {
        ServiceLocator.servicesMap[DownloadFileSystemHelper::class.java.name] as DownloadFileSystemHelper
    }

    /**
     * Writes every apk of [apkSource] into the [session], updating the staging progress
     * against the total source length.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    suspend fun mergeApkFiles(session: PackageInstaller.Session, apkSource: ApkSource): Boolean {
        val totalSize = apkSource.sourceLength.toFloat()
        var copiedLen = 0L
        // copies the stream and reports progress after each chunk
        val copyTo: suspend InputStream.(to: OutputStream) -> Unit = { to ->
            val buffer = ByteArray(ONE_MEGABYTE)
            var len: Int
            while (read(buffer).also { len = it } > 0) {
                to.write(buffer, 0, len)
                copiedLen += len
                // Progress is a fraction of the whole source, e.g. 524288 bytes copied of 1048576
                // gives 0.5.
                session.setStagingProgress(copiedLen / totalSize)
            }
        }
        var currentFileNumber = 0

        session.setStagingProgress(0f)

        // Any exception from reading or writing is turned into a false result instead of being
        // thrown.
        return runCatching {
            while (apkSource.hasNextApk()) {
                apkSource.popApk()
                apkSource.openApkInputStream().use { inputStream ->
                    val apkLength = apkSource.apkLength ?: 0L
                    // Because runCatching and use are inline, this return exits mergeApkFiles with
                    // false, not just the loop; apks already written stay in the session.
                    if (inputStream == null || apkLength == 0L) return false

                    // Entries are named 0.apk, 1.apk, and so on in pop order, so each name in the
                    // session is unique.
                    session.openWrite(
                        APK_FORMAT.format(currentFileNumber++),
                        0L, apkLength).use { outputStream ->
                        copyTo(inputStream, outputStream)
                        // Flushes the written bytes to disk before the stream is closed.
                        session.fsync(outputStream)
                    }
                }
            }

            session.setStagingProgress(1f)
        }.isSuccess
    }

    /** Get splits with [splitNames] or all apk file in file system
     *
     * @param splitNames names of the splits to get files for
     *
     * @return list of files in file dir*/
    suspend fun getApkFiles(splitNames: List<String>? = null): List<File>? {
        // A null or empty list means every apk file is returned.
        return if(splitNames.isNullOrEmpty()) downloadFileSystemHelper.getApkFiles()
            else downloadFileSystemHelper.getDownloadedSplits(splitNames)
    }

    /** Remove all splits files stored in a folder */
    fun removeSplits() {
        downloadFileSystemHelper.removeDownloadedSplits(true)
    }

    private companion object {
        const val ONE_MEGABYTE = 1048576
        const val APK_FORMAT = "%d.apk"
    }
}
