/*
 * Enumerates installation results: success, general failure, and failure for lacking permission.
 */
package dev.kiki.core.installer.obb

enum class ObbInstallationStatus {
    STATUS_SUCCESS,
    STATUS_FAILURE,
    STATUS_FAILURE_NO_PERMISSION
}
