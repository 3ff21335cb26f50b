/*
 * Rebuilds a full APK by applying a downloaded delta patch to the installed APK, then checks the
 * result against an expected hash. patchDownloadedFile finds the installed APK, and patchAndVerify
 * runs applyPatch on the IO dispatcher, then maps each outcome to a DiffPatchResult. Every failure
 * path deletes the result file.
 */
package dev.kiki.core.download.diff

import android.content.Context
import com.google.archivepatcher.applier.FileByFileV1DeltaApplier
import dev.kiki.core.download.model.DiffPatchResult
import dev.kiki.core.extension.hashIsSameWith
import dev.kiki.core.model.getInstalledApkFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.util.concurrent.CancellationException
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

suspend fun patchDownloadedFile(
    context: Context,
    downloadedPatchFile: File,
    resultFile: File,
    hash: BigInteger?
): DiffPatchResult {
    return patchAndVerify(context.getInstalledApkFile(), downloadedPatchFile, resultFile, hash)
}

private suspend fun patchAndVerify(
    existingApkFile: File?,
    downloadedPatchFile: File,
    patchResultTempFile: File,
    hash: BigInteger?
): DiffPatchResult {
    // The patch is useless without its base, so both files are removed.
    if (existingApkFile == null) {
        downloadedPatchFile.delete()
        patchResultTempFile.delete()
        return DiffPatchResult.BASE_APK_NOT_FOUND_FAILURE
    }
    // If the job is already cancelled, this throws outside the try, so cancellation propagates
    // instead of becoming a result.
    yield()
    try {
        applyPatch(
            existingApkFile,
            downloadedPatchFile,
            patchResultTempFile
        )
    } catch (e: CancellationException) {
        patchResultTempFile.delete()
        return DiffPatchResult.PATCH_OPERATION_CANCELLED
    } catch (e: Exception) {
        patchResultTempFile.delete()
        return DiffPatchResult.PATCH_OPERATION_FAILURE
    }

    // The patch is consumed once applied, so it is deleted whatever the hash check says.
    downloadedPatchFile.delete()
    return if (!patchResultTempFile.hashIsSameWith(hash)) {
        patchResultTempFile.delete()
        DiffPatchResult.RESULT_HASH_INVALID_FAILURE
    } else {
        DiffPatchResult.SUCCESS
    }
}

private suspend fun applyPatch(
    existingFile: File,
    patchFile: File,
    patchResultFile: File
) = withContext(Dispatchers.IO) {
    applyDelta(existingFile, patchFile, patchResultFile)
}

/**
 * Apply a patch file described by a delta, given a base blob.
 */
@Throws(IOException::class)
private fun applyDelta(oldFile: File, patchFile: File, patchResultFile: File) {
    // nowrap reads raw deflate data with no zlib header or checksum.
    val inflater = Inflater(/*nowrap=*/true)
    try {
        // The result file's directory serves as the applier's temporary directory.
        InflaterInputStream(FileInputStream(patchFile), inflater, 8192).use { patchFileInflater ->
            FileOutputStream(patchResultFile).use { patchResultFileOutputStream ->
                FileByFileV1DeltaApplier(patchResultFile.parentFile).applyDelta(
                    oldFile,
                    patchFileInflater,
                    patchResultFileOutputStream
                )
            }
        }
    } finally {
        // Needed because closing an InflaterInputStream does not end an Inflater that was passed
        // in, so its native memory would otherwise leak.
        inflater.end()
    }
}
