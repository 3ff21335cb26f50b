package dev.kiki.core.model

import android.content.Context
import java.io.File

/**
 * The APK the app runs from, the base of a diff patch; null when it cannot be found.
 */
fun Context.getInstalledApkFile(): File? =
    applicationInfo.sourceDir?.let(::File)?.takeIf { it.isFile }
