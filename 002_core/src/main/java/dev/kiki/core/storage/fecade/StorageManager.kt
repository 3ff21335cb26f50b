/*
 * Deletes and moves files whose paths a StorageBehaviour resolves against an Android Context,
 * which is fetched lazily on first use. moveFile moves a temp file to the behaviour's external
 * location and returns false when there is none or when the move yields null.
 */
package dev.kiki.core.storage.fecade

import android.content.Context
import dev.kiki.core.download.model.DownloadablePart
import dev.kiki.core.extension.moveTo
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.storage.behaviour.StorageBehaviour
import java.io.File

class StorageManager {
    // The context is looked up in the registry by its class name
    private val context: Context by lazy { ServiceLocator.servicesMap[Context::class.java.name] as Context }

    fun removeFile(storageBehaviour: StorageBehaviour, removeTempFiles: Boolean) {
        // A null entity file skips deletion. The temp and backup files are resolved even when
        // absent, so each is checked with exists first.
        storageBehaviour.getEntityFile(context)?.delete()

        if (removeTempFiles) {
            val tempFile = storageBehaviour.getTempDownloadFile(context)
            if (tempFile.exists()) tempFile.delete()

            val backupFile = storageBehaviour.getExternalTempFile(context)
            if (backupFile.exists()) backupFile.delete()
        }
    }

    suspend fun moveFile(tempFile: File, downloadablePart: DownloadablePart): Boolean {
        // With no external destination, the temp file stays where it is.
        val destinationFile = downloadablePart.storageBehaviour.getExternalFile(context) ?: return false

        return transferFile(tempFile, destinationFile) ?: false
    }

    fun removeFile(file: File): Boolean {
        return try {
            file.delete()
        } catch (e: Exception) {
            false
        }
    }

    private suspend fun transferFile(source: File, destination: File): Boolean? {
        return source.moveTo(destination)
    }
}
