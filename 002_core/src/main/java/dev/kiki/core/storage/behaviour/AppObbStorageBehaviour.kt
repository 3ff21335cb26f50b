/*
 * Resolves the files of an OBB entity, named from pathSuffix plus the OBB extension from
 * EntityType, with folder handling delegated to ObbEntityFileBehaviour. fromDownloadModel derives
 * pathSuffix from a DownloadablePart's name. Temp files live only in the external location: the
 * internal temp getter returns the external one, so every TempFileType resolves to the same file.
 * Existence checks look at the internal file and then the external one, and getEntityFile receives
 * that result. The expansion-pack lookup searches the external location for a file that starts
 * with main or patch.
 */
package dev.kiki.core.storage.behaviour

import android.content.Context
import dev.kiki.core.download.model.DownloadablePart
import dev.kiki.core.storage.behaviour.base.EntityType
import dev.kiki.core.storage.behaviour.base.ObbEntityFileBehaviour
import dev.kiki.core.storage.behaviour.base.TempFileType
import java.io.File

class AppObbStorageBehaviour : StorageBehaviour {

    companion object {
        const val MAIN_EXPANSION_PACK_FILE_PREFIX = "main"
        const val PATCH_EXPANSION_PACK_FILE_PREFIX = "patch"

        fun fromDownloadModel(obbModel: DownloadablePart): AppObbStorageBehaviour {
            return AppObbStorageBehaviour().also {
                // A part with no name throws IllegalStateException here, so an OBB behaviour is
                // never built with a null suffix.
                it.pathSuffix = obbModel.name
                        ?: error("Additional file should have name")
            }
        }
    }

    val type = EntityType.OBB

    private val obbFileBehaviour = ObbEntityFileBehaviour()

    /**
     * Until it is set, names consist of the extension alone.
     */
    override var pathSuffix: String = ""

    /**
     * For pathSuffix "data" this gives "data_temp" followed by the OBB extension.
     */
    private val tempFileName: String
        get() = "${pathSuffix}_temp${type.storageFileExtension}"

    private fun getInternalFile(context: Context) =
            obbFileBehaviour.getInternalFile(context, type.storageFolderPath, fileName)

    override val fileName
        get() = "$pathSuffix${type.storageFileExtension}"

    override fun getTempDownloadFile(context: Context, tempFileType: TempFileType): File =
            when (tempFileType) {
                TempFileType.INTERNAL_TEMP -> getInternalTempFile(context)
                TempFileType.EXTERNAL_TEMP -> getExternalTempFile(context)
                else -> getInternalTempFile(context)
            }

    override fun getInternalTempFile(context: Context): File = getExternalTempFile(context)

    override fun getExternalTempFile(context: Context): File =
            obbFileBehaviour.getExternalTempFile(context, type.storageFolderPath, tempFileName)

    /**
     * Any Throwable from the lookup becomes null, so callers must treat null as a missing file
     * rather than expect an exception.
     */
    override fun getExternalFile(context: Context, createParentIfNeeded: Boolean): File? =
            try {
                obbFileBehaviour.getExternalFile(context, type.storageFolderPath, fileName, createParentIfNeeded)
            } catch (e: Throwable) {
                null
            }

    override fun isFileExists(context: Context) =
            getInternalFile(context).exists() || getExternalFile(context)?.exists() ?: false

    override fun isTempFileExists(context: Context) = getTempDownloadFile(context).let {
        // A zero-length temp file is treated as absent, so an empty leftover does not count as a
        // started download.
        it.exists() && it.length() > 0
    }

    override fun getEntityFile(context: Context) =
            obbFileBehaviour.getEntityFile(context, type.storageFolderPath, fileName, isFileExists(context))

    /**
     * By default this creates missing parent folders while resolving the external location.
     */
    fun getExternalExpansionPackFile(
            context: Context,
            isMainExpansionPack: Boolean = true,
            createParentIfNeeded: Boolean = true
    ): File? {
        val expPackPrefix = if (isMainExpansionPack) MAIN_EXPANSION_PACK_FILE_PREFIX
        else PATCH_EXPANSION_PACK_FILE_PREFIX

        // The external file is listed as a directory, and a non-directory yields null. The prefix
        // match ignores case and takes the first hit in listing order.
        return getExternalFile(context, createParentIfNeeded)?.let { externalFile ->
            externalFile.listFiles()?.firstOrNull { file ->
                file.name.startsWith(expPackPrefix, true)
            }
        }
    }

}
