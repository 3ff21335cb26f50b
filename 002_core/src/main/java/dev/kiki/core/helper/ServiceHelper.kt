/*
 * Starts the install service with an explicit intent whose action encodes the requested
 * InstallServiceAction.
 */
package dev.kiki.core.helper

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import dev.kiki.core.installer.action.InstallServiceAction

fun launchInstallService(
    context: Context,
    action: InstallServiceAction,
    extra: Bundle? = null,
    startAsForeground: Boolean = false
) {
    val intent = Intent(action.buildLauncherAction()).apply {
        // The component is named by class string, and the package is pinned to this app, so only
        // the app's own InstallService receives the intent.
        component = ComponentName(context, "dev.kiki.core.installer.service.InstallService")
        `package` = context.packageName
        extra?.let {
            putExtras(it)
        }
    }

    if (startAsForeground) {
        // When started as a foreground service from API 26, the service must call startForeground
        // shortly after it starts, or the system stops it.
        ContextCompat.startForegroundService(context, intent)
    } else {
        context.startService(intent)
    }
}

/**
 * Produces a fixed prefix followed by the action's actionName, which the service can match on.
 */
private fun InstallServiceAction.buildLauncherAction(): String =
    "dev.kiki.core.installer.service.InstallService.launcher.$actionName"
