package dev.kiki.core.extension

import android.content.Context
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

/**
 * At most one decimal, with the separators of the context's locale: 1.5 gives "1.5" in English
 * and "1,5" in German, 3.0 gives "3".
 */
fun Double.toDecimalFormat(context: Context): String =
    DecimalFormat("#,##0.#", DecimalFormatSymbols.getInstance(context.getCurrentLocale())).format(this)
