package dev.kiki.core.installer.obb

/**
 * Receives the outcome of an OBB installation as an ObbInstallationStatus.
 */
interface ObbInstallCallback {
    /**
     * Triggered when the obb installation status changes.
     *
     * @param obbInstallationStatus The new installation status.
     */
    fun onObbInstallStatusChange(obbInstallationStatus: ObbInstallationStatus)
}
