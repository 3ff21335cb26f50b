/*
 * Declares how an entity finds its storage files: internal and external paths, their temp
 * versions, and a lookup that chooses between internal and external.
 */
package dev.kiki.core.storage.behaviour.base

import android.content.Context
import java.io.File

interface EntityFileBehaviour {
    fun getInternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String
    ): File

    /**
     * createParentIfNeeded defaults to true, and implementations that call this method without the
     * argument get that default.
     */
    fun getExternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
        createParentIfNeeded: Boolean = true
    ): File

    fun getInternalTempFile(
        context: Context,
        storageFolderPath: String,
        tempFileName: String
    ): File

    fun getExternalTempFile(
        context: Context,
        storageFolderPath: String,
        tempFileName: String
    ): File

    fun getEntityFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
        isFileExists: Boolean
    ): File?
}
