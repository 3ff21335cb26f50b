/*
 * Checks that some activity resolves the intent; any exception while resolving counts as not
 * launchable.
 */
package dev.kiki.core.extension

import android.content.Context
import android.content.Intent

fun Intent.isAbleToLaunch(context: Context): Boolean {
    return try {
        resolveActivity(context.packageManager) != null
    } catch (ex: Exception) {
        false
    }
}
