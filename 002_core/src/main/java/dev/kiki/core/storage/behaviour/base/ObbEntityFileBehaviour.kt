/*
 * Resolves OBB entity files. Internal and temp paths follow the kiki/<storageFolderPath> layout
 * used by the other behaviours, while the external file sits in the package's folder under the
 * parent of the app's OBB directory. getEntityFile checks the internal copy first and falls back
 * to the external OBB location, swallowing any exception from that fallback.
 */
package dev.kiki.core.storage.behaviour.base

import android.content.Context
import dev.kiki.core.extension.createParentFileIfNeeded
import java.io.File

class ObbEntityFileBehaviour: EntityFileBehaviour {
    override fun getInternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String
    ): File {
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
    // External OBB files go to <shared obb root>/<package name>, independent of storageFolderPath
    override fun getExternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
        createParentIfNeeded: Boolean
    ): File {
        // Because storageFolderPath is ignored here, two entities with the same fileName map to
        // one external path. createParentFileIfNeeded runs only when createParentIfNeeded is true.
        return File(
            File(
                context.obbDir.parentFile,
                context.packageName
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
        tempFileName: String,
    ): File {
        return File(
            File(
                File(
                    context.filesDir,
                    "kiki"
                ),
                storageFolderPath
            ),
            tempFileName
        ).apply { createParentFileIfNeeded() }
    }

    override fun getExternalTempFile(
        context: Context,
        storageFolderPath: String,
        tempFileName: String,
    ): File {
        // Unlike the external file, temp files stay under getExternalFilesDir/kiki, so a temp OBB
        // and its final external file live in different directory trees.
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
        return if (isFileExists) {
            getInternalFile(context, storageFolderPath, fileName).let { obbFile ->
                if (obbFile.exists()) {
                    obbFile
                } else {
                    // Only this fallback is guarded: any exception from resolving or preparing the
                    // external path yields null, whereas the Normal and Split behaviours let it
                    // propagate.
                    try {
                        getExternalFile(context, storageFolderPath, fileName)
                    } catch (e: Exception) {
                        null
                    }
                }
            }
        } else {
            null
        }
    }
}
