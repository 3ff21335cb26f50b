/*
 * Turns a byte count into a localized size string with a unit label, scaling by powers of 1024.
 */
package dev.kiki.core.extension

import android.content.Context
import dev.kiki.core.R
import kotlin.math.log10
import kotlin.math.pow

fun Long.humanizeSize(context: Context): String = when {
    // Zero and negative counts skip the logarithm, which is undefined for them, and are shown as
    // zero bytes.
    this <= 0 -> 0.0.toDecimalFormat(context) + " " + context.getString(R.string.kiki_size_bytes)
    else -> {
        val units = intArrayOf(
            R.string.kiki_size_bytes,
            R.string.kiki_size_kbytes,
            R.string.kiki_size_mbytes,
            R.string.kiki_size_gbytes,
            R.string.kiki_size_tbytes
        )
        // Takes the floor of log base 1024 to pick the unit. For example, 1536 gives about 1.058,
        // so it uses unit 1 (KB) and shows 1536 / 1024 = 1.5.
        val digitGroups = (log10(this.toDouble()) / log10(1024.0)).toInt()
        "${(this / (1024.0).pow(digitGroups)).toDecimalFormat(context)} ${context.getString(units[digitGroups])}"
    }
}
