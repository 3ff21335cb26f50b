/*
 * Lets callers read the status code of any result state without knowing its concrete type.
 */
package dev.kiki.core.installer.sessionapiinstall.model

public interface SaiResultState {
    public val saiAppInstallationStatus: SaiAppInstallationStatus
}
