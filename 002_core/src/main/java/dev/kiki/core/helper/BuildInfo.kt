/*
 * Wraps build queries. isApiLevelAndUp is inclusive of the given SDK level.
 */
package dev.kiki.core.helper

import android.os.Build

class BuildInfo {
    fun isDebug(): Boolean {
        return false
    }

    fun isApiLevelAndUp(versionCode: Int): Boolean =
        Build.VERSION.SDK_INT >= versionCode
}
