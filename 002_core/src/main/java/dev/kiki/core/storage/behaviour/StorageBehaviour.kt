/*
 * Contract for resolving where a stored entity's final, temporary and external files live and
 * whether they exist. Callers set pathSuffix first, because the file names depend on it.
 */
package dev.kiki.core.storage.behaviour

import android.content.Context
import dev.kiki.core.storage.behaviour.base.TempFileType
import java.io.File

interface StorageBehaviour {
    fun isFileExists(context: Context): Boolean

    fun isTempFileExists(context: Context): Boolean

    fun getEntityFile(context: Context): File?

    var pathSuffix: String

    val fileName: String

    /**
     * Callers that omit the type get the internal plain temp file.
     */
    fun getTempDownloadFile(
        context: Context,
        tempFileType: TempFileType = TempFileType.INTERNAL_TEMP,
    ): File

    fun getInternalTempFile(context: Context): File

    fun getExternalTempFile(context: Context): File

    fun getExternalFile(
        context: Context,
        createParentIfNeeded: Boolean = true,
    ): File?
}
