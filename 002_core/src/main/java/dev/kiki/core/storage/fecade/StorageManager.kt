package dev.kiki.core.storage.fecade

import android.content.Context
import dev.kiki.core.download.model.DownloadablePart
import dev.kiki.core.extension.moveTo
import dev.kiki.core.helper.BuildInfo
import k.ServiceRegistry
import l.StorageBehaviour
import java.io.File

class StorageManager {
    // Both dependencies are looked up in the registry by their class name
    private val contextLazy = lazy<Context> { ServiceRegistry.instances()[Context::class.java.name] as Context }
    private val buildInfoLazy = lazy<BuildInfo> { ServiceRegistry.instances()[BuildInfo::class.java.name] as BuildInfo }
    private val context by contextLazy

    fun clearStorage(storageBehaviour: StorageBehaviour, removeTempFiles: Boolean) {
        // The main file is deleted whether or not temp files are removed.
        storageBehaviour.mainFile(context)?.delete()

        if (removeTempFiles) {
            val tempFile = storageBehaviour.tempFile(context)
            if (tempFile.exists()) tempFile.delete()

            val backupFile = storageBehaviour.backupFile(context)
            if (backupFile.exists()) backupFile.delete()
        }
    }

    suspend fun moveFile(sourceFile: File, downloadablePart: DownloadablePart): Boolean {
        // If no destination can be resolved, the source file is left in place and false is
        // returned.
        val destinationFile = downloadablePart.storageBehaviour.resolveFile(context) ?: return false

        // A null result from the move counts as a failed transfer.
        return transferFile(sourceFile, destinationFile) ?: false
    }

    fun deleteFile(file: File): Boolean {
        // Any exception from deletion is reported as false rather than thrown.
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
