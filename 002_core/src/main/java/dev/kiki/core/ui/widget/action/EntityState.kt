/*
 * Lists the stages an app entry passes through, from preparing a download to installed or up to
 * date, with checks that group the three failure states.
 */
package dev.kiki.core.ui.widget.action

enum class EntityState {
    NONE,
    DISMISS_IMMEDIATE_UPDATE,
    PREPARING,
    DOWNLOADING,
    DOWNLOAD_FAILED,
    CHECKING,
    DOWNLOAD_COMPLETED,
    FAILED_STORAGE,
    INSTALLING,
    CANCELED,
    INSTALL_FAILED,
    INSTALLED,
    UP_TO_DATE;

    fun isFailed(): Boolean {
        return this == DOWNLOAD_FAILED || this == FAILED_STORAGE || this == INSTALL_FAILED
    }

    fun isUpToDate(): Boolean {
        return this == UP_TO_DATE
    }
}
