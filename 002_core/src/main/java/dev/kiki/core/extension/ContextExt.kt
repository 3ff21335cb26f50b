package dev.kiki.core.extension

import android.content.Context
import android.os.Build
import java.util.Locale

/**
 * Primary locale of the current configuration; below API 24 the deprecated single locale is used.
 */
fun Context.getCurrentLocale(): Locale {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // locales[0] is the highest-priority locale in the configuration's LocaleList.
        resources.configuration.locales[0]
    } else {
        @Suppress("DEPRECATION") resources.configuration.locale
    }
}
