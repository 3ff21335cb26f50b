/*
 * Resolves split entity files with the same layout as the normal behaviour:
 * kiki/<storageFolderPath>/<fileName> under either the internal files directory or the
 * app-specific external files directory, with temp files in the same folders. Every getter except
 * getExternalFile runs createParentFileIfNeeded unconditionally.
 */
package dev.kiki.core.storage.behaviour.base

import android.content.Context
import dev.kiki.core.extension.createParentFileIfNeeded
import java.io.File

class SplitEntityFileBehaviour : EntityFileBehaviour {
    override fun getInternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String
    ): File {
        return File(
            File(
                File(context.filesDir, "kiki"),
                storageFolderPath
            ),
            fileName
        ).apply { createParentFileIfNeeded() }
    }

    /**
     * Passing false computes the external path without running createParentFileIfNeeded. The
     * fallback in getEntityFile relies on the default of true.
     */
    override fun getExternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
        createParentIfNeeded: Boolean
    ): File {
        return File(
            File(
                File(context.getExternalFilesDir(null), "kiki"),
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
        // With isFileExists true, an existing internal file wins. Otherwise the external path is
        // returned even if no file is there, and getInternalFile has already prepared the internal
        // parent.
        return if (isFileExists) {
            getInternalFile(context, storageFolderPath, fileName).run {
                takeIf { it.exists() }
            } ?: getExternalFile(context, storageFolderPath, fileName)
        } else {
            null
        }
    }
}
