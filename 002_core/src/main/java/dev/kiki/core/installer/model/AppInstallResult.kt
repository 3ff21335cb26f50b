/*
 * Pairs an installation status with a package name, which may be absent.
 */
package dev.kiki.core.installer.model

import dev.kiki.core.installer.sessionapiinstall.AppInstallationStatus

data class AppInstallResult(
    val packageName: String? = null,
    val status: AppInstallationStatus,
)
