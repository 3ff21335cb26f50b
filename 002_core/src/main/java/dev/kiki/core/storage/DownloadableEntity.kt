/*
 * Holds an optional DownloadablePart describing where and how to fetch an entity, and forwards
 * every path lookup and existence check to the StorageBehaviour it wraps. setDownloaderInfo and
 * downloadInfoModel both write the same backing field. pathSuffix reads and writes straight
 * through to the behaviour, so changing it moves every file this entity resolves.
 */
package dev.kiki.core.storage

import android.content.Context
import dev.kiki.core.download.model.DownloadablePart
import dev.kiki.core.storage.behaviour.StorageBehaviour
import dev.kiki.core.storage.behaviour.base.TempFileType
import java.io.File
import java.math.BigInteger

open class DownloadableEntity(val storageBehaviour: StorageBehaviour) {

    private var downloadPart: DownloadablePart? = null

    var downloadInfoModel: DownloadablePart?
        get() = downloadPart
        set(value) {
            downloadPart = value
        }

    /**
     * Chainable setter; downloadSize defaults to 0 when the caller does not know the size.
     */
    fun setDownloaderInfo(
            downloadUrls: List<String>,
            downloadHash: BigInteger?,
            downloadSize: Long = 0
    ): DownloadableEntity {
        // Replaces any earlier part, including its diff info, and hands the part this entity's own
        // behaviour instance.
        downloadPart = DownloadablePart(storageBehaviour, downloadUrls, downloadHash, downloadSize = downloadSize, diffDownloadInfo = null)
        return this
    }

    fun getTempDownloadFile(context: Context, tempFileType: TempFileType): File = storageBehaviour.getTempDownloadFile(context, tempFileType)

    fun getInternalTempFile(context: Context): File = storageBehaviour.getInternalTempFile(context)

    fun getExternalFile(context: Context): File? = storageBehaviour.getExternalFile(context)

    fun getExternalTempFile(context: Context): File = storageBehaviour.getExternalTempFile(context)

    fun isFileExists(context: Context) = storageBehaviour.isFileExists(context)

    fun isTempFileExists(context: Context) = storageBehaviour.isTempFileExists(context)

    fun getEntityFile(context: Context): File? = storageBehaviour.getEntityFile(context)

    var pathSuffix: String
        get() = storageBehaviour.pathSuffix
        set(value) {
            storageBehaviour.pathSuffix = value
        }

}
