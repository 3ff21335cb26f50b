/*
 * Builds every path for ordinary entities under a kiki folder, either in the app's internal files
 * directory or in its app-specific external files directory, followed by the storage folder and
 * the file name. Temp files use the same layout as regular files, so only the name tells them
 * apart. getEntityFile uses the internal file if it already exists and otherwise falls back to the
 * external path.
 */
package dev.kiki.core.storage.behaviour.base

import android.content.Context
import dev.kiki.core.extension.createParentFileIfNeeded
import java.io.File

class NormalEntityFileBehaviour : EntityFileBehaviour {
    override fun getInternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String
    ): File {
        // For storageFolderPath "apk" and fileName "a.apk" this resolves to
        // filesDir/kiki/apk/a.apk. createParentFileIfNeeded runs on every call, so just resolving
        // a path can touch the filesystem.
        return File(
            File(
                File(
                    context.filesDir,
                    "kiki"
                ),
                storageFolderPath
            ),
            fileName
        ).apply { createParentFileIfNeeded() }
    }

    override fun getExternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
        createParentIfNeeded: Boolean
    ): File {
        return File(
            File(
                File(
                    context.getExternalFilesDir(null),
                    "kiki"
                ),
                storageFolderPath
            ),
            fileName
        ).apply {
            if (createParentIfNeeded) {
                createParentFileIfNeeded()
            }
        }
    }

    override fun getInternalTempFile(
        context: Context,
        storageFolderPath: String,
        tempFileName: String
    ): File {
        return File(
            File(
                File(context.filesDir, "kiki"),
                storageFolderPath
            ),
            tempFileName
        ).apply { createParentFileIfNeeded() }
    }

    override fun getExternalTempFile(
        context: Context,
        storageFolderPath: String,
        tempFileName: String
    ): File {
        return File(
            File(
                File(context.getExternalFilesDir(null), "kiki"),
                storageFolderPath
            ),
            tempFileName
        ).apply { createParentFileIfNeeded() }
    }

    override fun getEntityFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
        isFileExists: Boolean
    ): File? {
        // When isFileExists is false, no lookup happens and null is returned. When it is true, the
        // external file is returned without checking that it exists.
        return if (isFileExists) {
            getInternalFile(context, storageFolderPath, fileName).run {
                takeIf { it.exists() }
            } ?: getExternalFile(context, storageFolderPath, fileName)
        } else {
            null
        }
    }
}
