/*
 * Fingerprints the app's signing certificates. It reads the signatures with the package manager
 * call that fits the SDK level, hashes each with SHA-1 and keeps a short hex suffix of each
 * digest.
 */
package dev.kiki.core.helper

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager.GET_SIGNATURES
import android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
import android.content.pm.Signature
import android.os.Build
import dev.kiki.core.extension.getLastNChars
import dev.kiki.core.extension.toHexString
import java.math.BigInteger
import java.security.MessageDigest

object CodingUtils {

    /**
     * The last eight hex digits of the SHA-1 digest of each certificate the app is signed with, or
     * null when the signatures cannot be read.
     */
    fun getCertificateSHA1LastEightChars(context: Context): Array<String>? = runCatching {
        // A null signature array stays null; an empty one gives an empty array.
        getSignatures(context)?.map { signature ->
            val digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())
            // The hex text is padded with leading zeros to the 40 digits of a SHA-1 digest, so
            // eight characters can always be taken from its end.
            BigInteger(1, digest).toHexString().padStart(SHA1_HEX_LENGTH, '0').getLastNChars(8)
        }?.toTypedArray()
    }.getOrNull()

    @Suppress("DEPRECATION")
    @SuppressLint("PackageManagerGetSignatures")
    private fun getSignatures(context: Context): Array<Signature>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28, signingInfo may be null, and apkContentsSigners lists only the
            // certificates that sign the current APK contents.
            context.packageManager.getPackageInfo(context.packageName, GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            context.packageManager.getPackageInfo(context.packageName, GET_SIGNATURES).signatures
        }

    private const val SHA1_HEX_LENGTH = 40
}
