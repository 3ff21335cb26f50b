package dev.kiki.core.helper

import android.content.Context
import android.content.pm.PackageInfo
import dev.kiki.core.extension.versionCodeSDKAware

/**
 * The host app's own package, as the system reports it at the time of the call.
 */
object PackageManager {

    fun getPackageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    fun getInstalledVersionCode(context: Context): Long = getPackageInfo(context).versionCodeSDKAware
}
