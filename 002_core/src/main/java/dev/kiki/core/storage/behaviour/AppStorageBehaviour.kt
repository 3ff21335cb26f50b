/*
 * Resolves the storage files of one app entity by handing the APP folder path and a file name
 * built from pathSuffix to NormalEntityFileBehaviour. Three names are derived on each access: the
 * final file as pathSuffix plus the storage extension, a plain temp as pathSuffix plus "_temp"
 * plus the extension, and a patch temp with "_patch_temp" in that place. Because nothing is
 * cached, pathSuffix must be set before any lookup, and changing it afterwards redirects every
 * later call to new names.
 */
package dev.kiki.core.storage.behaviour

import android.content.Context
import dev.kiki.core.storage.behaviour.base.EntityType
import dev.kiki.core.storage.behaviour.base.NormalEntityFileBehaviour
import dev.kiki.core.storage.behaviour.base.TempFileType
import java.io.File

class AppStorageBehaviour : StorageBehaviour {
    private val entityType = EntityType.APP

    /**
     * With the default empty suffix, fileName is the extension alone and the temp names begin with
     * "_temp" or "_patch_temp".
     */
    override var pathSuffix: String = ""
    private val normalFileBehaviour = NormalEntityFileBehaviour()

    private fun getInternalPatchTempFile(context: Context): File =
        normalFileBehaviour.getInternalTempFile(context, entityType.storageFolderPath, patchTempFileName)

    private fun getExternalPatchTempFile(context: Context): File =
        normalFileBehaviour.getExternalTempFile(context, entityType.storageFolderPath, patchTempFileName)

    /**
     * For pathSuffix "abc" this yields "abc_temp" followed by the APP storage extension.
     */
    private val tempFileName: String
        get() = "${pathSuffix}_temp${entityType.storageFileExtension}"

    private val patchTempFileName: String
        get() = "${pathSuffix}_patch_temp${entityType.storageFileExtension}"

    private fun getInternalFile(context: Context): File =
        normalFileBehaviour.getInternalFile(context, entityType.storageFolderPath, fileName)

    fun getType(): EntityType = entityType

    override val fileName: String
        get() = "${pathSuffix}${entityType.storageFileExtension}"

    /**
     * The when covers the four TempFileType constants with no else branch, so adding a constant
     * needs a new branch here.
     */
    override fun getTempDownloadFile(context: Context, tempFileType: TempFileType): File {
        return when (tempFileType) {
            TempFileType.INTERNAL_PATCH_TEMP -> getInternalPatchTempFile(context)
            TempFileType.EXTERNAL_PATCH_TEMP -> getExternalPatchTempFile(context)
            TempFileType.INTERNAL_TEMP -> getInternalTempFile(context)
            TempFileType.EXTERNAL_TEMP -> getExternalTempFile(context)
        }
    }

    override fun getInternalTempFile(context: Context): File =
        normalFileBehaviour.getInternalTempFile(context, entityType.storageFolderPath, tempFileName)

    override fun getExternalTempFile(context: Context): File =
        normalFileBehaviour.getExternalTempFile(context, entityType.storageFolderPath, tempFileName)

    override fun getExternalFile(
        context: Context,
        createParentIfNeeded: Boolean,
    ): File =
        normalFileBehaviour.getExternalFile(
            context,
            entityType.storageFolderPath,
            fileName,
            createParentIfNeeded
        )

    /**
     * The external file is only resolved when the internal one is missing, and it is resolved
     * through the interface default createParentIfNeeded of true.
     */
    override fun isFileExists(context: Context): Boolean {
        return getInternalFile(context).exists() ||
                getExternalFile(context).exists()
    }

    /**
     * A temp file that exists but has zero length is reported as absent.
     */
    override fun isTempFileExists(context: Context): Boolean {
        // Checks only the internal plain temp file. Patch temps and external temps are not
        // considered.
        return getTempDownloadFile(context).let { tempFile ->
            tempFile.exists() && tempFile.length() > 0
        }
    }

    /**
     * Existence is computed first and passed along, so each call checks both locations before the
     * helper picks a file.
     */
    override fun getEntityFile(context: Context): File? = normalFileBehaviour.getEntityFile(context, entityType.storageFolderPath, fileName, isFileExists(context))
}
