/*
 * Reads the whole stream as text with the default charset, then closes it.
 */
package dev.kiki.core.extension

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

fun InputStream.readAsString(): String = BufferedReader(InputStreamReader(this)).use {
    it.readText()
}
