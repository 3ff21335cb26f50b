/*
 * Reads package metadata without per-version checks at the call site: the version code as a Long
 * on every API level, and the app icon with a fallback.
 */
package dev.kiki.core.extension

import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.drawable.Drawable
import android.os.Build

val PackageInfo.versionCodeSDKAware : Long
    get() = run {
        // From API 28 the long version code is used. Older levels widen the int code.
        return@run if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            this.longVersionCode
        else
            @Suppress("DEPRECATION")
            this.versionCode.toLong()
    }

/**
 * Falls back to the system default activity icon when the package has no applicationInfo.
 */
fun PackageInfo.getAppIcon(context: Context) : Drawable = this.applicationInfo?.loadIcon(context.packageManager) ?: context.packageManager.defaultActivityIcon
