/*
 * Models each step of a session install as a sealed state, with the outcomes Success, Failure and
 * NeedsLegacyInstaller either standing alone or wrapped in Finished. The derived properties and
 * toAppInstallationStatus check both the bare form and one level of Finished wrapping, so callers
 * need not unwrap it themselves. User aborts and dismissals are kept apart from installer failures
 * throughout.
 */
package dev.kiki.core.installer.sessionapiinstall.model

import android.content.Intent
import dev.kiki.core.installer.sessionapiinstall.AppInstallationStatus

/**
 * The states that a session install can go through, up to and including its finished state.
 */
public sealed class SaiInstallationState {
    /**
     * True only for the wrapped form; a bare NeedsLegacyInstaller returns false.
     */
    public fun shouldUseLegacyInstall(): Boolean = this is Finished && result is NeedsLegacyInstaller

    /**
     * Because && binds tighter than ||, this accepts either Finished(Success) or a bare Success.
     */
    public val isSucceed: Boolean
        get() = this is Finished && result is Success || this is Success

    public val isFinished: Boolean
        get() = this is Finished

    public val isInstallerFailure: Boolean
        get() = (this is Finished && result is Failure && !result.isDeclinedByUser) || (this is Failure && !isDeclinedByUser)

    /**
     * A Finished that passes isInstallerFailure must hold a Failure result, so the cast below
     * cannot fail.
     */
    public val failureStatusCode: SaiAppInstallationStatus?
        get() = if (this is Finished && isInstallerFailure) {
            (result as Failure).saiAppInstallationStatus
        } else if (this is Failure && isInstallerFailure) {
            saiAppInstallationStatus
        } else {
            null
        }

    public val isInstallingOBB: Boolean
        get() = this is ObbInitialize || this is ObbPermissionPending

    public fun toAppInstallationStatus(): AppInstallationStatus {
        // Order matters: success is checked first, then user declines map to CANCELLED before the
        // generic failure branch. For example, Finished(Failure(id, STATUS_FAILURE_DISMISSED))
        // gives CANCELLED, while NeedsLegacyInstaller and in-progress states fall through to
        // UNKNOWN.
        return when {
            isSucceed -> AppInstallationStatus.SUCCESS
            this is Failure && isDeclinedByUser -> AppInstallationStatus.CANCELLED
            this is Failure && isDismissed -> AppInstallationStatus.CANCELLED
            this is Finished && result is Failure && result.isDeclinedByUser -> AppInstallationStatus.CANCELLED
            isInstallerFailure -> AppInstallationStatus.FAILURE
            else -> AppInstallationStatus.UNKNOWN
        }
    }

    public object Initialized : SaiInstallationState()

    public object ObbInitialize : SaiInstallationState()

    public object ObbPermissionPending : SaiInstallationState()

    public data class Created(val sessionId: Int) : SaiInstallationState()

    public data class UserConfirmPending(val sessionId: Int, val confirmationIntent: Intent, val committedSessionProgress: Int) : SaiInstallationState()

    public data class UserConfirmed(val sessionId: Int) : SaiInstallationState()

    public data class NeedsLegacyInstaller(override val saiAppInstallationStatus: SaiAppInstallationStatus = SaiAppInstallationStatus.STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER) : SaiInstallationState(), SaiResultState

    public data class Failure(
        val sessionId: Int,
        override val saiAppInstallationStatus: SaiAppInstallationStatus,
    ) : SaiInstallationState(), SaiResultState {
        /**
         * Covers both an explicit abort and a dismissal.
         */
        public val isDeclinedByUser: Boolean get() = saiAppInstallationStatus == SaiAppInstallationStatus.STATUS_FAILURE_ABORTED || isDismissed
        public val isDismissed: Boolean get() = saiAppInstallationStatus == SaiAppInstallationStatus.STATUS_FAILURE_DISMISSED
    }

    public data class Success(override val saiAppInstallationStatus: SaiAppInstallationStatus = SaiAppInstallationStatus.STATUS_SUCCESS) : SaiInstallationState(), SaiResultState

    /**
     * The result can be any state, but the parent's properties look only one level into it.
     */
    public data class Finished(
        val result: SaiInstallationState,
        val killSession: Boolean,
    ) : SaiInstallationState() {
        public val isInstallationDismissed: Boolean get() = result is Failure && result.isDismissed
    }
}
