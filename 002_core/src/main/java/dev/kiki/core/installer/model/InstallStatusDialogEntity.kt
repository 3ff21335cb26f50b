/*
 * Groups an app's name, optional icon URL, status string resource, installation result and package
 * name.
 */
package dev.kiki.core.installer.model

import androidx.annotation.StringRes

data class InstallStatusDialogEntity(
    val appName: String,
    val appIconUrl: String?,
    @StringRes val statusDescription: Int,
    val installationResult: InstallationResult,
    val packageName: String,
)
