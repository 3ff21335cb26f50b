/*
 * Computes an MD5 digest of a string's UTF-8 bytes as lowercase hex text.
 */
package dev.kiki.core.sharedsystem.util

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object HashingUtil {

    fun digestInput(input: String): String {
        return try {
            // Padding restores leading zeros that BigInteger drops, keeping every result 32
            // characters.
            BigInteger(1, MessageDigest.getInstance("MD5").digest(input.toByteArray())).toString(16).padStart(32, '0')
        } catch (e: NoSuchAlgorithmException) {
            ""
        }
    }
}
