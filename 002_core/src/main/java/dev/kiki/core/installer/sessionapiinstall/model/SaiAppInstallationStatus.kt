/*
 * Turns raw PackageInstaller result codes into a typed enum and then into the app-wide
 * installation status. Codes come in through fromPackageInstallerStatus, which falls back to the
 * generic failure for unknown values. toAppInstallationStatus then maps each entry outward. The
 * custom codes 118 to 124 cover installer-specific outcomes that have no platform constant.
 */
package dev.kiki.core.installer.sessionapiinstall.model

import android.content.pm.PackageInstaller
import dev.kiki.core.installer.sessionapiinstall.AppInstallationStatus

/**
 * Defines installation status codes specific for SessionApi Installer.
 *
 * This acts as an intermediary to be later mapped into [AppInstallationStatus]
 */
enum class SaiAppInstallationStatus(val statusCode: Int) {
  /**
   * fromPackageInstallerStatus compares each entry's statusCode against the input. If two entries
   * shared a code, the one declared first would win.
   */
  STATUS_SUCCESS(PackageInstaller.STATUS_SUCCESS),
  STATUS_FAILURE(PackageInstaller.STATUS_FAILURE),
  STATUS_FAILURE_BLOCKED(PackageInstaller.STATUS_FAILURE_BLOCKED),
  STATUS_FAILURE_ABORTED(PackageInstaller.STATUS_FAILURE_ABORTED),
  STATUS_FAILURE_INVALID(PackageInstaller.STATUS_FAILURE_INVALID),
  STATUS_FAILURE_CONFLICT(PackageInstaller.STATUS_FAILURE_CONFLICT),
  STATUS_FAILURE_STORAGE(PackageInstaller.STATUS_FAILURE_STORAGE),
  STATUS_FAILURE_INCOMPATIBLE(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE),

  /**
   * Installation dismissed by the user.
   */
  STATUS_FAILURE_DISMISSED(118),

  /**
   * See [AppInstallationStatus.STATUS_FAILURE_INSTALL_CREATION]
   */
  STATUS_FAILURE_INSTALL_CREATION(119),

  /**
   * See [AppInstallationStatus.INSTALL_STATUS_FAILURE_EXPANSION_PACK_COPY]
   */
  STATUS_FAILURE_INSTALL_OBB(120),

  /**
   * See [AppInstallationStatus.STATUS_FAILURE_UNABLE_TO_USE_INSTALLER]
   */
  STATUS_FAILURE_UNABLE_TO_USE_SAI(121),

  /**
   * See [AppInstallationStatus.STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER]
   */
  STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER(122),

  /**
   * See [AppInstallationStatus.STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER]
   */
  STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER(123),

  /**
   * See [AppInstallationStatus.INSTALL_STATUS_FAILURE_STORAGE_PERMISSION_DENIED]
   */
  STATUS_FAILURE_STORAGE_PERMISSION_DENIED(124);

  /**
   * Maps this [SaiAppInstallationStatus] into [AppInstallationStatus]
   */
  fun toAppInstallationStatus(): AppInstallationStatus {
    // Several entries collapse onto one result: dismissed and aborted both become CANCELLED.
    // Because of this, an AppInstallationStatus cannot be mapped back to a unique entry.
    return when (this) {
      STATUS_SUCCESS -> AppInstallationStatus.SUCCESS
      STATUS_FAILURE_DISMISSED -> AppInstallationStatus.CANCELLED
      STATUS_FAILURE_BLOCKED -> AppInstallationStatus.INSTALL_STATUS_FAILURE_BLOCKED
      STATUS_FAILURE_ABORTED -> AppInstallationStatus.CANCELLED
      STATUS_FAILURE_INVALID -> AppInstallationStatus.INSTALL_FAILED_INVALID_APK
      STATUS_FAILURE_CONFLICT -> AppInstallationStatus.INSTALL_STATUS_FAILURE_CONFLICT
      STATUS_FAILURE_STORAGE -> AppInstallationStatus.INSTALL_FAILED_INSUFFICIENT_STORAGE
      STATUS_FAILURE_INCOMPATIBLE -> AppInstallationStatus.INSTALL_FAILED_UPDATE_INCOMPATIBLE
      STATUS_FAILURE_INSTALL_CREATION -> AppInstallationStatus.STATUS_FAILURE_INSTALL_CREATION
      STATUS_FAILURE_INSTALL_OBB -> AppInstallationStatus.INSTALL_STATUS_FAILURE_EXPANSION_PACK_COPY
      STATUS_FAILURE_UNABLE_TO_USE_SAI -> AppInstallationStatus.STATUS_FAILURE_UNABLE_TO_USE_INSTALLER
      STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER -> AppInstallationStatus.STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER
      STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER -> AppInstallationStatus.STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER
      // Every entry except STATUS_FAILURE is listed above, so only STATUS_FAILURE reaches the else
      // branch and yields the generic FAILURE.
      STATUS_FAILURE_STORAGE_PERMISSION_DENIED -> AppInstallationStatus.INSTALL_STATUS_FAILURE_STORAGE_PERMISSION_DENIED
      else -> AppInstallationStatus.FAILURE
    }
  }

  /**
   * NO_INSTALLATION_STATUS is a plain int sentinel, not an enum entry. No entry carries -1, so
   * passing it to fromPackageInstallerStatus returns STATUS_FAILURE.
   */
  companion object {
    /**
     * When no installation has been performed
     */
    const val NO_INSTALLATION_STATUS = -1

    /**
     * Provides the corresponding [SaiAppInstallationStatus] for a given [PackageInstaller]
     * installation status int, or [STATUS_FAILURE] if none matches.
     */
    fun fromPackageInstallerStatus(statusCode: Int): SaiAppInstallationStatus {
      // Scans the entries in declaration order and returns the first whose statusCode equals the
      // input. For example, PackageInstaller.STATUS_FAILURE_STORAGE returns
      // STATUS_FAILURE_STORAGE, and 118 returns STATUS_FAILURE_DISMISSED.
      for (index in values().indices) {
        if (values()[index].statusCode == statusCode) {
          return values()[index]
        }
      }
      // Any code without a matching entry falls back to the generic failure instead of throwing.
      return STATUS_FAILURE
    }
  }
}
