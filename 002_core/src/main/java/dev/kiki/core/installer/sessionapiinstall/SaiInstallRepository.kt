/*
 * Drives an app install through the Android PackageInstaller session API, and falls back to the
 * legacy installer where that API cannot be used. startInstallation stores the model in the shared
 * model holder, then on an IO coroutine either waits for obb files to be moved or runs
 * tryForInstallation. tryForInstallation picks the legacy path, or collects the apk files, writes
 * them into a new session and commits it. Session events come back through onSessionStateChange
 * and obb results through onObbInstallStatusChange. Both are turned into SaiInstallationState
 * values and published to the install state source. Terminal outcomes go through
 * finishInstallation, which publishes a Finished wrapper and clears the installation only on
 * success.
 */
package dev.kiki.core.installer.sessionapiinstall

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build.VERSION_CODES
import android.os.RemoteException
import androidx.annotation.RequiresApi
import dev.kiki.core.extension.isAbleToLaunch
import dev.kiki.core.helper.BuildInfo
import dev.kiki.core.helper.GlobalDispatchers
import dev.kiki.core.installer.apksource.DefaultApkSource
import dev.kiki.core.installer.apksource.FileDescriptor
import dev.kiki.core.installer.apksource.SimpleFileDescriptor
import dev.kiki.core.installer.model.AppDownloaderModel
import dev.kiki.core.installer.obb.ObbFileDataSource
import dev.kiki.core.installer.obb.ObbInstallCallback
import dev.kiki.core.installer.obb.ObbInstallationStatus
import dev.kiki.core.installer.sessionapiinstall.exception.ApkMergeException
import dev.kiki.core.installer.sessionapiinstall.exception.ApkNotFoundException
import dev.kiki.core.installer.sessionapiinstall.exception.DisabledSaiUsageException
import dev.kiki.core.installer.sessionapiinstall.exception.InstallModelNotFoundException
import dev.kiki.core.installer.sessionapiinstall.exception.ProgressNotFoundException
import dev.kiki.core.installer.sessionapiinstall.model.SaiAppInstallationStatus
import dev.kiki.core.installer.sessionapiinstall.model.SaiAppInstallationStatus.STATUS_FAILURE
import dev.kiki.core.installer.sessionapiinstall.model.SaiAppInstallationStatus.STATUS_FAILURE_ABORTED
import dev.kiki.core.installer.sessionapiinstall.model.SaiAppInstallationStatus.STATUS_FAILURE_DISMISSED
import dev.kiki.core.installer.sessionapiinstall.model.SaiAppInstallationStatus.STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER
import dev.kiki.core.installer.sessionapiinstall.model.SaiAppInstallationStatus.STATUS_FAILURE_INSTALL_CREATION
import dev.kiki.core.installer.sessionapiinstall.model.SaiAppInstallationStatus.STATUS_FAILURE_INSTALL_OBB
import dev.kiki.core.installer.sessionapiinstall.model.SaiAppInstallationStatus.STATUS_FAILURE_UNABLE_TO_USE_SAI
import dev.kiki.core.installer.sessionapiinstall.model.SaiInstallationModel
import dev.kiki.core.installer.sessionapiinstall.model.SaiInstallationState
import dev.kiki.core.installer.sessionapiinstall.model.SessionState
import dev.kiki.core.installer.sessionapiinstall.progress.SaiInstallProgressDataSource
import dev.kiki.core.installer.sessionapiinstall.receiver.SessionCommitStatusReceiver
import dev.kiki.core.installer.sessionapiinstall.state.SaiInstallStateDataSource
import dev.kiki.core.installer.sessionapiinstall.state.SaiSessionStateDataSource
import dev.kiki.core.installer.sessionapiinstall.state.SessionStateCallback
import java.io.File
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Acts as the observer of session state and obb results, so it must stay registered with those
 * sources for an install to progress past commit.
 */
class SaiInstallRepository : SessionStateCallback, ObbInstallCallback {

    /**
     * Each collaborator is resolved on first access. The init block and the saiInstallerAvailable
     * initializer touch buildInfo, saiSessionStateDataSource and saiInstallLocalDataSource during
     * construction, so those three are resolved as soon as an instance is made.
     */
    private val context: Context by lazy {
        ContextLookup()
    }
    private val obbFileDataSource: ObbFileDataSource by lazy {
        ObbFileDataSourceLookup()
    }
    private val saiInstallProgressDataSource: SaiInstallProgressDataSource by lazy {
        SaiInstallProgressDataSourceLookup()
    }
    private val saiInstallStateDataSource: SaiInstallStateDataSource by lazy {
        SaiInstallStateDataSourceLookup()
    }
    private val saiInstallFileDataSource: SaiInstallFileDataSource by lazy {
        SaiInstallFileDataSourceLookup()
    }
    private val saiInstallModelHolder: SaiInstallModelHolder by lazy {
        SaiInstallModelHolderLookup()
    }
    private val globalDispatchers: GlobalDispatchers by lazy {
        GlobalDispatchersLookup()
    }
    private val packageInstallerSessionUtils: PackageInstallerSessionUtils by lazy {
        PackageInstallerSessionUtilsLookup()
    }
    private val buildInfo: BuildInfo by lazy {
        BuildInfoLookup()
    }
    private val saiSessionStateDataSource: SaiSessionStateDataSource by lazy {
        SaiSessionStateDataSourceLookup()
    }
    private val saiInstallLocalDataSource: SaiInstallLocalDataSource by lazy {
        SaiInstallLocalDataSourceLookup()
    }

    /**
     * Runs before scope, saiInstallerAvailable and lock are initialized, because Kotlin runs
     * initializers in textual order. Below Lollipop it never registers, so session events are
     * never received.
     */
    init {
        if (buildInfo.isApiLevelAndUp(VERSION_CODES.LOLLIPOP)) {
            saiSessionStateDataSource.addObserver(this)
        }
    }

    /**
     * Coroutines are launched here but are always given the IO dispatcher explicitly. Only code
     * that switches back with withContext(main) runs on the main thread.
     */
    private val scope = MainScope()
    /**
     * Read once at construction. Afterwards it is changed only by disableSai, so after a fallback
     * isAbleToUseSessionApi stays false for this instance.
     */
    private var saiInstallerAvailable = saiInstallLocalDataSource.isSaiInstallerAvailable
    /**
     * Guards the setup in startInstallation and the fallback in fallBackToLegacyInstaller. It does
     * not cover the coroutine launched by startInstallation, which runs after the lock is
     * released.
     */
    private val lock = Any()

    fun startInstallation(
        model: AppDownloaderModel,
        onInitialize: (AppDownloaderModel) -> Unit
    ) {
        synchronized(lock) {
            if (buildInfo.isApiLevelAndUp(VERSION_CODES.LOLLIPOP)) {
                // Abandons leftover sessions before the new model is stored, so that session
                // events from an earlier attempt do not meet the new model.
                packageInstallerSessionUtils.abandonSessionsIfExists()
            }
            saiInstallModelHolder.setModel(model)
            // Called synchronously while the lock is held and before any install work starts, so
            // the caller sees the model before any state change.
            onInitialize.invoke(model)
            scope.launch(globalDispatchers.IO) {
                // When obb files must be moved, the apk install waits for the obb installation and
                // is restarted from onObbInstallationDone.
                if (checkObbFilesToMove(model)) {
                    startObbInstallation(model)
                } else {
                    installCatching(model, ::tryForInstallation)
                }
            }
        }
    }

    /**
     * Runs the given installation method and reports the known installation errors as failures.
     */
    internal suspend fun installCatching(
        appDownloaderModel: AppDownloaderModel,
        installationMethod: suspend (AppDownloaderModel) -> Unit
    ) {
        // These exception types, the ones the installation methods declare, are reported as
        // failures. Other exceptions propagate out of the caller's coroutine.
        try {
            installationMethod(appDownloaderModel)
        } catch (e: DisabledSaiUsageException) {
            // Only this branch carries its own status. Every other branch uses the defaults,
            // SESSION_NONE_COMMIT and STATUS_FAILURE_INSTALL_CREATION, so reportInstallFailure
            // always turns them into a Failure and never into a legacy fallback.
            reportInstallFailure(status = STATUS_FAILURE_UNABLE_TO_USE_SAI)
        } catch (e: ApkMergeException) {
            reportInstallFailure()
        } catch (e: ApkNotFoundException) {
            reportInstallFailure()
        } catch (e: IOException) {
            reportInstallFailure()
        } catch (e: RemoteException) {
            reportInstallFailure()
        } catch (e: RuntimeException) {
            reportInstallFailure()
        }
    }

    @Throws(
        DisabledSaiUsageException::class,
        ApkNotFoundException::class,
        ApkMergeException::class,
        IOException::class,
        RuntimeException::class,
        RemoteException::class
    )
    /**
     * Chooses between the legacy installer, a hard failure and a session install. For example, a
     * bundle that may use sai on API 21 while saiInstallerAvailable is false throws
     * DisabledSaiUsageException. installCatching then reports it as Failure(-1,
     * STATUS_FAILURE_UNABLE_TO_USE_SAI).
     */
    suspend fun tryForInstallation(appDownloadModel: AppDownloaderModel) {
        // A plain apk whose model opts out of sai goes straight to the legacy installer, with a
        // status that records the switch was forced. A bundle never takes this branch.
        if (!appDownloadModel.shouldUseSaiInstaller() && !appDownloadModel.isAppBundle) {
            finishInstallation(
                installationState = SaiInstallationState.NeedsLegacyInstaller(
                    saiAppInstallationStatus = STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER
                )
            )
            return
        }

        // This check also covers the Lollipop requirement of startSessionApiInstallation. A bundle
        // cannot be installed without the session API, so it fails, while a plain apk falls back.
        if (!isAbleToUseSessionApi()) {
            if (appDownloadModel.isAppBundle) {
                throw DisabledSaiUsageException("sai is not able to install package.")
            }

            finishInstallation(installationState = SaiInstallationState.NeedsLegacyInstaller())
            return
        }

        startSessionApiInstallation(appDownloadModel)
    }

    @RequiresApi(VERSION_CODES.LOLLIPOP)
    @Throws(
        ApkNotFoundException::class,
        ApkMergeException::class,
        IOException::class,
        RuntimeException::class,
        RemoteException::class
    )
    private suspend fun startSessionApiInstallation(model: AppDownloaderModel) {
        // Reads the split files on the IO dispatcher, whatever dispatcher the caller is on.
        val apkFiles = withContext(globalDispatchers.IO) {
            saiInstallFileDataSource.getApkFiles(model.getSplitNames())
        }

        if (apkFiles.isNullOrEmpty()) {
            // For a bundle, the downloaded splits are removed before failing, so an incomplete set
            // is not reused by a later attempt.
            if (model.isAppBundle) {
                saiInstallFileDataSource.removeSplits()
            }
            throw ApkNotFoundException("apk files not found. packageName")
        }
        val packageName = context.packageName
        // The package name comes from the context, not from the model.
        createSessionApiInstallation(packageName, apkFiles)
    }

    /**
     * Merges apk files, and commits installation session.
     */
    @RequiresApi(VERSION_CODES.LOLLIPOP)
    @Throws(
        ApkMergeException::class,
        IOException::class,
        RuntimeException::class,
        RemoteException::class
    )
    private suspend fun createSessionApiInstallation(packageName: String, apkFiles: List<File>) {
        // Each file becomes one descriptor. They are copied into an ArrayList because
        // DefaultApkSource is given that list type.
        val descriptors =
            apkFiles.map { file -> SimpleFileDescriptor(file) }
        val apkSource =
            DefaultApkSource(ArrayList<FileDescriptor>().apply { addAll(descriptors) })

        val installerSession: PackageInstaller.Session =
            createPackageInstallerSession(packageName = packageName)

        // Writes the apks into the open session. A false result throws ApkMergeException, which
        // installCatching reports as a creation failure, and nothing is committed.
        val mergeResult = saiInstallFileDataSource.mergeApkFiles(installerSession, apkSource)

        if (mergeResult) {
            commitPackageInstallerSession(installerSession)
        } else {
            throw ApkMergeException("merge result failure. packageName : $packageName")
        }
    }

    @RequiresApi(VERSION_CODES.LOLLIPOP)
    override fun onSessionStateChange(sessionId: Int, sessionState: SessionState) {
        // Created, UserConfirmPending and Failure each need the session id. Success carries no id.
        // Finished is ignored, because this class publishes its own Finished state through
        // finishInstallation.
        when (sessionState) {
            is SessionState.Created ->
                handleSessionCreated(
                    packageName = sessionState.packageName,
                    sessionId = sessionId
                )

            is SessionState.UserConfirmPending ->
                handleUserConfirmPending(
                    sessionId = sessionId,
                    confirmationIntent = sessionState.confirmationIntent
                )

            is SessionState.Failure ->
                handleSessionFailure(
                    sessionId = sessionId,
                    sessionState = sessionState
                )

            is SessionState.Success -> handleSessionSuccess()

            is SessionState.Finished -> {
                //do nothing
            }
        }
    }

    /**
     * A missing permission does not end the install: it only publishes ObbPermissionPending.
     * Success resumes the apk install, and failure ends the install with
     * STATUS_FAILURE_INSTALL_OBB.
     */
    override fun onObbInstallStatusChange(obbInstallationStatus: ObbInstallationStatus) {
        when (obbInstallationStatus) {
            ObbInstallationStatus.STATUS_FAILURE_NO_PERMISSION ->
                saiInstallStateDataSource.changeInstallState(
                    SaiInstallationState.ObbPermissionPending
                )

            ObbInstallationStatus.STATUS_SUCCESS -> onObbInstallationDone()
            ObbInstallationStatus.STATUS_FAILURE -> failInstallation(STATUS_FAILURE_INSTALL_OBB)
        }
    }

    internal suspend fun checkObbFilesToMove(model: AppDownloaderModel): Boolean {
        // Decides the obb branch in startInstallation. The model is passed through unchanged to
        // the obb source.
        return obbFileDataSource.hasObbFilesToMove(model)
    }

    /**
     * Re-starts sai installation if obb files part succeed.
     */
    private fun onObbInstallationDone() {
        // Reads the model that startInstallation stored, since the obb result carries no model of
        // its own. If that model was removed in the meantime, the install fails with no session
        // id.
        val model = saiInstallModelHolder.sessionsInstallationModel?.appDownloaderModel
        if (model != null) {
            scope.launch(globalDispatchers.IO) {
                installCatching(model, ::tryForInstallation)
            }
        } else {
            reportInstallFailure(
                sessionId = SESSION_NONE_COMMIT,
                status = STATUS_FAILURE_INSTALL_CREATION
            )
        }
    }

    /**
     * Fails the current installation with the given status.
     */
    private fun failInstallation(status: SaiAppInstallationStatus = STATUS_FAILURE_INSTALL_OBB) {
        // Does nothing when no model is held. Otherwise it publishes the Failure, then the
        // Finished wrapper of that same Failure.
        saiInstallModelHolder.sessionsInstallationModel?.let { model ->
            val failure = SaiInstallationState.Failure(model.sessionId, status)
            saiInstallStateDataSource.changeInstallState(failure)
            finishInstallation(failure)
        }
    }

    /**
     * Called if something bad happens during installation back-end.
     */
    fun onInstallationStateListenFailure() {
        // Reports with no session id, so the result is always a Failure rather than a legacy
        // fallback. Any sessions left open are then abandoned on Lollipop and up.
        reportInstallFailure(
            sessionId = SESSION_NONE_COMMIT,
            status = STATUS_FAILURE_INSTALL_CREATION
        )
        if (buildInfo.isApiLevelAndUp(VERSION_CODES.LOLLIPOP)) {
            packageInstallerSessionUtils.abandonSessionsIfExists()
        }
    }

    private suspend fun onUserDismissedTheInstallation(sessionId: Int) {
        val state =
            SaiInstallationState.Failure(sessionId, saiAppInstallationStatus = STATUS_FAILURE_DISMISSED)
        // finishInstallation is run on the main dispatcher here, although the caller is on IO.
        withContext(globalDispatchers.main) {
            finishInstallation(state)
        }
    }

    /**
     * Marks the session as confirmed by the user, unless the installation is already finished.
     */
    private fun markUserConfirmed(sessionId: Int) {
        // Nothing is published when no state exists yet or when the install already finished. This
        // keeps a late confirmation from overwriting a final result.
        saiInstallStateDataSource.installationState?.let { state ->
            if (state !is SaiInstallationState.Finished) {
                saiInstallStateDataSource.changeInstallState(
                    SaiInstallationState.UserConfirmed(sessionId)
                )
            }
        }
    }

    /**
     * Asynchronous. Checks whether the user dismissed the installation confirmation, judged by
     * the committed session progress not changing in time.
     */
    @Throws(InstallModelNotFoundException::class)
    private suspend fun isUserConfirmDismissed(): Boolean {
        // The holder's model must exist and be waiting for the user. Any other state counts as not
        // dismissed and returns false immediately.
        val model = saiInstallModelHolder.sessionsInstallationModel
            ?: throw InstallModelNotFoundException(message = "No model found for package name")

        val installationState = model.state

        if (installationState !is SaiInstallationState.UserConfirmPending) {
            return false
        }

        // A progress of -1 is what handleUserConfirmPending records when no model existed.
        // Comparing progress against it would be meaningless, so this throws instead. The caller
        // turns that into a STATUS_FAILURE report.
        if (installationState.committedSessionProgress == -1) {
            throw ProgressNotFoundException(message = "No progress data found for package name")
        }

        val dismissMaxTime = 4000L

        // Polls once a second for up to 4000 ms. If the model's progress moves away from the value
        // recorded at UserConfirmPending, the block returns false, meaning not dismissed. If the
        // progress is still unchanged after 4 s, withTimeoutOrNull yields null, which becomes
        // true.
        val result = withTimeoutOrNull(dismissMaxTime) {
            val checkPeriods = 1000L
            //wait for the progress to be reported again
            while (model.progress == installationState.committedSessionProgress) {
                delay(checkPeriods)
            }
            false
        }

        return result ?: true
    }

    /**
     * Throws IOException.
     */
    @RequiresApi(VERSION_CODES.LOLLIPOP)
    @Throws(IOException::class, RuntimeException::class, RemoteException::class)
    private fun createPackageInstallerSession(packageName: String): PackageInstaller.Session {
        // createSession returns a new session id, and openSession opens it for writing. Both can
        // throw IOException, which reaches installCatching.
        val packageInstaller = context.packageManager.packageInstaller
        val params =
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(packageName)
        return packageInstaller.run {
            openSession(
                createSession(params)
            )
        }
    }

    /**
     * Commits the session; its result is delivered through the installer event broadcast.
     */
    @RequiresApi(VERSION_CODES.LOLLIPOP)
    fun commitPackageInstallerSession(session: PackageInstaller.Session) {
        // The explicit package makes this a broadcast delivered only within this app, to the
        // receiver that listens for this action.
        val intent = Intent(SessionCommitStatusReceiver.INTENT_FILTER_ACTION).setPackage(context.packageName)
        val flags =
            if (buildInfo.isApiLevelAndUp(VERSION_CODES.M)) {
                // The package installer adds the result extras to this intent, so it must stay
                // mutable; it names this app, so no other app can take it. Request code 0 with a
                // fixed action makes every commit reuse and update one PendingIntent.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                // Below Marshmallow no flags are passed, so those PendingIntents are mutable by
                // default.
                0
            }

        val pendingIntent =
            PendingIntent.getBroadcast(context, 0, intent, flags)

        session.commit(pendingIntent.intentSender)
        // Closing only releases this handle. The commit already handed the session to the system.
        session.close()
    }

    @RequiresApi(VERSION_CODES.LOLLIPOP)
    private fun handleSessionCreated(
        packageName: String?,
        sessionId: Int
    ) {
        // The session counts as created only when the helper confirms a non-blank package name for
        // it and the holder accepts the new id. Otherwise the install fails with
        // STATUS_FAILURE_INSTALL_CREATION.
        val state = if (assignSessionIdToModel(packageName, sessionId)) {
            SaiInstallationState.Created(sessionId)
        } else {
            SaiInstallationState.Failure(
                sessionId = sessionId,
                saiAppInstallationStatus = STATUS_FAILURE_INSTALL_CREATION
            )
        }

        // Created and Failure are both published here. Only a Failure is also wrapped in Finished.
        saiInstallStateDataSource.changeInstallState(state)

        if (state is SaiInstallationState.Failure) {
            finishInstallation(state)
        }
    }

    private fun handleUserConfirmPending(sessionId: Int, confirmationIntent: Intent) {
        // Falls back to -1 when no model is held. isUserConfirmDismissed later treats that value
        // as missing progress.
        val progress = saiInstallModelHolder.sessionsInstallationModel?.progress ?: -1

        // If no activity can handle the system confirmation intent, the user can never confirm, so
        // session installs are given up for this device.
        if (confirmationIntent.isAbleToLaunch(context)) {
            val state = SaiInstallationState.UserConfirmPending(
                sessionId, confirmationIntent, progress
            )
            saiInstallStateDataSource.changeInstallState(state = state)
        } else {
            fallBackToLegacyInstaller()
        }
    }

    @SuppressLint("NewApi")
    private fun handleSessionFailure(
        sessionId: Int,
        sessionState: SessionState.Failure
    ) {
        // Events that arrive after the model was removed are ignored.
        val model: SaiInstallationModel? =
            saiInstallModelHolder.sessionsInstallationModel

        if (model != null) {
            // A generic failure of a plain apk is retried with the legacy installer. Every other
            // case, including any failure of a bundle, maps the installer status code to its own
            // failure status.
            val state = if (
                sessionState.packageInstallerStatusCode ==
                STATUS_FAILURE.statusCode &&
                !model.appDownloaderModel.isAppBundle
            ) {
                SaiInstallationState.NeedsLegacyInstaller()
            } else {
                SaiInstallationState.Failure(
                    sessionId,
                    SaiAppInstallationStatus.fromPackageInstallerStatus(sessionState.packageInstallerStatusCode)
                )
            }
            finishInstallation(state)
        }
    }

    private fun handleSessionSuccess() {
        // Success is the state whose isSucceed leads finishInstallation to clear the model and
        // abandon sessions.
        val state = SaiInstallationState.Success()
        finishInstallation(state)
    }

    private fun fallBackToLegacyInstaller() {
        synchronized(lock) {
            val model = saiInstallModelHolder.sessionsInstallationModel
            model?.let {
                // A bundle cannot use the legacy installer, so it fails with
                // STATUS_FAILURE_UNABLE_TO_USE_SAI instead.
                if (it.appDownloaderModel.isAppBundle) {
                    reportInstallFailure(
                        sessionId = SESSION_NONE_COMMIT,
                        status = STATUS_FAILURE_UNABLE_TO_USE_SAI
                    )
                } else {
                    val state = SaiInstallationState.NeedsLegacyInstaller()
                    finishInstallation(state)
                }
            }
            // Runs even when no model is held. It turns off session installs, then stops progress
            // and session callbacks, so no further session events reach this instance.
            disableSai()
            unregisterCallbacks()
        }
    }

    @RequiresApi(VERSION_CODES.LOLLIPOP)
    private fun assignSessionIdToModel(packageName: String?, sessionId: Int): Boolean {
        // The helper is given both the reported name and the session id, and only a non-blank
        // result lets the id be stored in the model.
        val validatedPackageName =
            packageInstallerSessionUtils.retrievePackageName(packageName, sessionId)

        return if (validatedPackageName.isNullOrBlank()) {
            false
        } else {
            // The result of updateModel decides the return value, so the holder can still refuse
            // the update.
            saiInstallModelHolder.updateModel(AssignSessionIdToModelLambda(sessionId))
        }
    }

    /**
     * Disables sai and further usages of it.
     */
    private fun disableSai() {
        saiInstallerAvailable = false
        // Besides the in-memory flag, the local data source is told to disable sai.
        saiInstallLocalDataSource.setSaiDisable()
    }

    /**
     * Called whenever installation fails due to different reasons.
     */
    private fun reportInstallFailure(
        sessionId: Int = SESSION_NONE_COMMIT,
        status: SaiAppInstallationStatus = STATUS_FAILURE_INSTALL_CREATION
    ) {
        // Without a session, the result is always a Failure. With a session, only a held bundle
        // model keeps the Failure. A plain apk, or a missing model, becomes NeedsLegacyInstaller.
        // For example, session 7 with a plain apk becomes a legacy fallback.
        val state = if (sessionId == SESSION_NONE_COMMIT) {
            SaiInstallationState.Failure(sessionId, status)
        } else {
            val installationModel = saiInstallModelHolder.sessionsInstallationModel
            val model = installationModel?.appDownloaderModel
            if (installationModel != null && model != null && model.isAppBundle) {
                SaiInstallationState.Failure(sessionId, status)
            } else {
                SaiInstallationState.NeedsLegacyInstaller()
            }
        }

        // The bare state is published first, then finishInstallation publishes it again wrapped in
        // Finished, so observers see both.
        saiInstallStateDataSource.changeInstallState(state)
        finishInstallation(state)
    }

    /**
     * Marks the installation as finished, and clears it if it succeeded.
     */
    private fun finishInstallation(installationState: SaiInstallationState) {
        // killSession is true here. clearInstallation uses false for its abort wrapper.
        val state = SaiInstallationState.Finished(installationState, killSession = true)
        saiInstallStateDataSource.changeInstallState(state = state)
        if (installationState.isSucceed) {
            // Failures and legacy fallbacks keep the model in the holder. They stay until a client
            // calls clearInstallation.
            clearInstallation()
        }
    }

    fun clearInstallation() {
        val model = saiInstallModelHolder.sessionsInstallationModel
        model?.let {
            // An install that was never finished is closed with an ABORTED failure before its
            // model is dropped, so observers do not wait forever.
            if (it.state !is SaiInstallationState.Finished) {
                val state =
                    SaiInstallationState.Finished(
                        SaiInstallationState.Failure(
                            it.sessionId,
                            saiAppInstallationStatus = STATUS_FAILURE_ABORTED
                        ),
                        killSession = false
                    )
                saiInstallStateDataSource.changeInstallState(state = state)
            }
            saiInstallModelHolder.removeModel()
        }

        // Runs even when no model was held, so this also discards stray sessions.
        if (buildInfo.isApiLevelAndUp(VERSION_CODES.LOLLIPOP)) {
            packageInstallerSessionUtils.abandonSessionsIfExists()
        }
    }

    internal fun startObbInstallation(model: AppDownloaderModel) {
        // Only publishes ObbInitialize. The apk install does not start until
        // onObbInstallStatusChange reports success.
        val state = SaiInstallationState.ObbInitialize
        saiInstallStateDataSource.changeInstallState(state)
    }

    private fun unregisterCallbacks() {
        saiInstallProgressDataSource.unregisterCallbacks()
        saiSessionStateDataSource.unregisterCallbacks()
    }

    /**
     * Called by clients once the user has answered the installation confirmation.
     */
    fun onInstallationConfirmResultByUser() {
        val model = saiInstallModelHolder.sessionsInstallationModel
        // Without a stored session id there is nothing to check, so the install fails with no
        // session.
        val sessionId = model?.sessionId
        if (sessionId == null) {
            reportInstallFailure(
                sessionId = SESSION_NONE_COMMIT,
                status = STATUS_FAILURE_INSTALL_CREATION
            )
        } else {
            scope.launch(globalDispatchers.IO) {
                try {
                    if (isUserConfirmDismissed()) {
                        onUserDismissedTheInstallation(sessionId)
                    } else {
                        markUserConfirmed(sessionId)
                    }
                } catch (e: Exception) {
                    // Any exception, including a missing model or missing progress from
                    // isUserConfirmDismissed, is reported against the known session. For a plain
                    // apk, reportInstallFailure turns this into a legacy fallback.
                    reportInstallFailure(
                        sessionId = sessionId,
                        status = STATUS_FAILURE
                    )
                }
            }
        }
    }

    fun isAbleToUseSessionApi(): Boolean {
        return buildInfo.isApiLevelAndUp(VERSION_CODES.LOLLIPOP) && saiInstallerAvailable
    }

    /**
     * Checks if user should switch to legacy installer.
     */
    fun appIsForcedToLegacyInstaller(): Boolean {
        val model = saiInstallModelHolder.sessionsInstallationModel
        val installationState = model?.state
        // False when no model is held or the model has no state yet. Only then does
        // shouldUseLegacyInstall decide.
        return model != null && installationState != null && installationState.shouldUseLegacyInstall()
    }

    companion object {
        /**
         * The sessionId used when no session is known.
         */
        const val SESSION_NONE_COMMIT = -1
    }
}
