/*
 * Lowercase, unpadded base-16 text of a BigInteger; 255 gives "ff".
 */
package dev.kiki.core.extension

import java.math.BigInteger

fun BigInteger.toHexString(): String = toString(16)
