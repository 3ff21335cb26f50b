/*
 * Receives commit results for package installer sessions, turns each one into a session state and
 * passes it to the registered observers when the session is relevant. On Lollipop and above,
 * construction makes this object the receiver's callback and builds a session helper that reports
 * back through dispatchCallback. It then registers both the installer callback and a broadcast
 * receiver. Results go from the receiver into onConfirmationPending, onSessionSucceeded or
 * onSessionFailed, then through dispatchSessionStatus to dispatchCallback. unregisterCallbacks
 * releases the helper callback and the receiver and clears every observer.
 */
package dev.kiki.core.installer.sessionapiinstall.state

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.annotation.RequiresApi
import dev.kiki.core.helper.BuildInfo
import dev.kiki.core.installer.sessionapiinstall.PackageInstallerSessionUtils
import dev.kiki.core.installer.sessionapiinstall.SaiInstallModelHolder
import dev.kiki.core.installer.sessionapiinstall.model.SessionState
import dev.kiki.core.installer.sessionapiinstall.model.SessionStatus
import dev.kiki.core.installer.sessionapiinstall.receiver.SessionCommitStatusReceiver
import dev.kiki.core.installer.sessionapiinstall.status.SessionCommitStatusCallback
import dev.kiki.core.servicelocator.ServiceLocator

/** A data source to communicate with system package installer */
class SaiSessionStateDataSource : SessionCommitStatusCallback {

    private val installerSessionUtils: PackageInstallerSessionUtils by lazy {
        ServiceLocator.servicesMap[PackageInstallerSessionUtils::class.java.name] as PackageInstallerSessionUtils
    }
    private val context: Context by lazy { ServiceLocator.servicesMap[Context::class.java.name] as Context }
    private val buildInfo: BuildInfo by lazy { ServiceLocator.servicesMap[BuildInfo::class.java.name] as BuildInfo }
    private val modelHolder: SaiInstallModelHolder by lazy {
        ServiceLocator.servicesMap[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder
    }
    /**
     * Created eagerly, but only given a callback and registered on Lollipop and above.
     */
    private val commitStatusReceiver = SessionCommitStatusReceiver()
    /**
     * Being a HashSet, adding the same observer twice keeps one entry, and the order of
     * notification is not defined.
     */
    private val observers = HashSet<SessionStateCallback>()

    /**
     * Stays null below Lollipop, so the safe calls on it do nothing there.
     */
    private var sessionStateHelper: SaiSessionStateHelper? = null

    /**
     * The callback and helper are set up before registration, so a result that arrives right after
     * registering already has a handler.
     */
    init {
        if (buildInfo.isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP)) {
            commitStatusReceiver.callback = this
            sessionStateHelper =
                SaiSessionStateHelper(context, installerSessionUtils, ::dispatchCallback)
            registerInstallerCallback(context)
            registerSessionReceiver(context)
        }
    }

    private fun registerSessionReceiver(context: Context) {
        val intentFilter = IntentFilter(SessionCommitStatusReceiver.INTENT_FILTER_ACTION)
        // From Android 13, RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to this
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(commitStatusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Below Android 13 a receiver registered here takes broadcasts from any app, unless
            // they need a permission that only this app holds.
            val permission = "${context.packageName}.kiki.core.permission.INSTALLER_EVENT"
            context.registerReceiver(commitStatusReceiver, intentFilter, permission, null)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun registerInstallerCallback(context: Context) {
        sessionStateHelper?.registerPackageInstallerCallback(context)
    }

    /**
     * Maps each status kind one to one, keeping sessionId and packageName; for example, a Failure
     * for session 7 with result 3 becomes SessionState.Failure(7, packageName, 3).
     */
    private fun dispatchSessionStatus(sessionId: Int, sessionStatus: SessionStatus) {
        val sessionState =
            when (sessionStatus) {
                is SessionStatus.Failure ->
                    SessionState.Failure(
                        sessionId,
                        sessionStatus.packageName,
                        sessionStatus.packageInstallerResult,
                    )
                is SessionStatus.NeedUserConfirm ->
                    SessionState.UserConfirmPending(
                        sessionId,
                        sessionStatus.packageName,
                        sessionStatus.confirmationIntent,
                    )
                is SessionStatus.Success ->
                    SessionState.Success(sessionId, sessionStatus.packageName)
            }
        dispatchCallback(sessionId, sessionState)
    }

    private fun dispatchCallback(sessionId: Int, sessionState: SessionState) {
        // A state reaches observers only when an installation model exists or isBazaarSession
        // accepts the session id; otherwise it is dropped.
        if (buildInfo.isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP) && isRelevantSession(sessionId)) {
            observers.forEach { observer -> observer.onSessionStateChange(sessionId, sessionState) }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun isRelevantSession(sessionId: Int): Boolean =
        modelHolder.isExists() || installerSessionUtils.isBazaarSession(sessionId)

    /**
     * Observers cannot be removed one at a time; only unregisterCallbacks clears them, all at
     * once.
     */
    fun addObserver(observer: SessionStateCallback) {
        observers.add(observer)
    }

    /**
     * Called by the commit status receiver when the user must confirm the install; the intent is
     * passed on unchanged.
     */
    override fun onConfirmationPending(
        sessionId: Int,
        packageName: String?,
        confirmationIntent: Intent,
    ) {
        dispatchSessionStatus(
            sessionId = sessionId,
            sessionStatus =
                SessionStatus.NeedUserConfirm(
                    sessionId = sessionId,
                    packageName = packageName,
                    confirmationIntent = confirmationIntent,
                ),
        )
    }

    /**
     * Called by the commit status receiver when a session completes successfully.
     */
    override fun onSessionSucceeded(sessionId: Int, packageName: String?) {
        dispatchSessionStatus(
            sessionId = sessionId,
            sessionStatus =
                SessionStatus.Success(sessionId = sessionId, packageName = packageName),
        )
    }

    /**
     * Called by the commit status receiver when a session fails, with the raw installer result
     * code.
     */
    override fun onSessionFailed(
        sessionId: Int,
        packageName: String?,
        packageInstallerResult: Int,
    ) {
        dispatchSessionStatus(
            sessionId = sessionId,
            sessionStatus =
                SessionStatus.Failure(
                    sessionId = sessionId,
                    packageName = packageName,
                    packageInstallerResult = packageInstallerResult,
                ),
        )
    }

    /**
     * Must run at most once per instance, since Android's unregisterReceiver throws for a receiver
     * that is no longer registered.
     */
    fun unregisterCallbacks() {
        if (buildInfo.isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP)) {
            sessionStateHelper?.unregisterCallback()
        }
        context.unregisterReceiver(commitStatusReceiver)
        observers.clear()
    }
}
