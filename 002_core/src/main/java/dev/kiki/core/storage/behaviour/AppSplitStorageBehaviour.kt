package dev.kiki.core.storage.behaviour

import android.content.Context
import dev.kiki.core.storage.behaviour.base.EntityType
import dev.kiki.core.storage.behaviour.base.SplitEntityFileBehaviour
import dev.kiki.core.storage.behaviour.base.TempFileType
import java.io.File

/**
 * Storage paths for app split entities, built by SplitEntityFileBehaviour. Every file name derives
 * from pathSuffix, so set it first; until then fileName is only the extension.
 */
class AppSplitStorageBehaviour : StorageBehaviour {
    private val entityType = EntityType.APP
    private val splitFileBehaviour = SplitEntityFileBehaviour()
    override var pathSuffix: String = ""

    companion object {
        const val BASE_FILE_SUFFIX = "-Base"
    }

    /**
     * Returns null when the folder is absent; nothing is created. If getExternalFilesDir returns
     * null, "kiki" becomes a relative path.
     */
    fun getSplitsParentFile(context: Context): File? {
        return File(File(context.getExternalFilesDir(null), "kiki"), entityType.storageFolderPath).let {
            if (it.exists()) it else null
        }
    }

    /**
     * Same layout as the external folder but under filesDir, and also null when absent.
     */
    fun getTempSplitsParentFile(context: Context): File? {
        return File(File(context.filesDir, "kiki"), entityType.storageFolderPath).let {
            if (it.exists()) it else null
        }
    }

    // Temp files used for patch downloads
    private fun getInternalPatchTempFile(context: Context): File =
        splitFileBehaviour.getInternalTempFile(context, entityType.storageFolderPath, patchTempFileName)

    private fun getExternalPatchTempFile(context: Context): File =
        splitFileBehaviour.getExternalTempFile(context, entityType.storageFolderPath, patchTempFileName)

    private val tempFileName: String
        get() = "${pathSuffix}_temp${entityType.storageFileExtension}"

    /**
     * A distinct name keeps a patch download from overwriting a plain temp file in the same
     * folder. Suffix "abc" gives "abc_patch_temp" plus the extension.
     */
    private val patchTempFileName: String
        get() = "${pathSuffix}_patch_temp${entityType.storageFileExtension}"

    private fun getInternalFile(context: Context): File =
        splitFileBehaviour.getInternalFile(context, entityType.storageFolderPath, fileName)

    /**
     * Returns the entity type.
     */
    fun getType(): EntityType = entityType

    /**
     * Builds the file name for this entity: the pathSuffix followed by the storage file extension.
     */
    override val fileName: String
        get() = "${pathSuffix}${entityType.storageFileExtension}"

    /**
     * Exhaustive over TempFileType, so a new type fails to compile until it is mapped here.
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
        splitFileBehaviour.getInternalTempFile(context, entityType.storageFolderPath, tempFileName)

    override fun getExternalTempFile(context: Context): File =
        splitFileBehaviour.getExternalTempFile(context, entityType.storageFolderPath, tempFileName)

    override fun getExternalFile(
        context: Context,
        createParentIfNeeded: Boolean,
    ): File =
        splitFileBehaviour.getExternalFile(
            context,
            entityType.storageFolderPath,
            fileName,
            createParentIfNeeded,
        )

    /**
     * Checks if the final file exists in internal or external storage.
     */
    override fun isFileExists(context: Context): Boolean {
        // Internal wins; external is checked only when the internal file is absent. The call takes
        // the interface default createParentIfNeeded = true.
        return getInternalFile(context).exists() ||
                getExternalFile(context).exists()
    }

    /**
     * Checks if a temporary download exists.
     */
    override fun isTempFileExists(context: Context): Boolean {
        // The default type is INTERNAL_TEMP, and only that file is inspected. Patch and external
        // temps are ignored.
        return getTempDownloadFile(context).let { tempFile ->
            tempFile.exists() && tempFile.length() > 0
        }
    }

    /**
     * Returns either an internal or an external file with the entity name of the entity that exists on the device else null if no entity can be found.
     */
    override fun getEntityFile(context: Context): File? {
        // The combined internal-or-external existence result is computed here and passed in.
        return splitFileBehaviour.getEntityFile(context, entityType.storageFolderPath, fileName, isFileExists(context))
    }
}
