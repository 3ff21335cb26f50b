/*
 * Connects the update repository, install state and installer to registered UpdateStateListeners,
 * looking up each collaborator lazily in ServiceLocator's map. The constructor starts the work: it
 * requests SDK config, starts collectors that turn entity states and download progress into
 * listener callbacks, asks the repository about old files, and wires the install observers. The
 * startUpdateFlow overloads either open UpdateActivity or, with the UI off, start a download
 * through the repository when an update is available. All coroutine work shares one MainScope,
 * which cancelUpdateFlow ends for good, and the listener list is only touched under lock.
 */
package dev.kiki.core.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import dev.kiki.core.UpdateManager
import dev.kiki.core.data.entity.Either
import dev.kiki.core.helper.AppViewModelStoreOwner
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.install.model.UpdateInfoResult
import dev.kiki.core.installer.UpdateStateUseCase
import dev.kiki.core.installer.createLegacyInstallIntent
import dev.kiki.core.installer.viewmodel.InstallViewModel
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.ui.UpdateActivity
import dev.kiki.core.ui.widget.action.EntityState
import dev.kiki.core.update.mapper.toUpdateInfo
import dev.kiki.core.update.mapper.toUpdateInfoException
import dev.kiki.core.update.model.UpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class AppUpdateManager : UpdateManager {

    /**
     * Only read or changed under lock. ArrayList allows duplicates, so a listener registered twice
     * gets every callback twice, and one unregister removes only one copy.
     */
    private val listeners: ArrayList<UpdateStateListener> = ArrayList()
    /**
     * Each lookup casts to a non-null type, so a missing service throws on first use; init reaches
     * several of these, so they must be registered before construction.
     */
    private val updateRepository by lazy {
        ServiceLocator.servicesMap[UpdateRepository::class.java.name] as UpdateRepository
    }
    private val configRepository by lazy {
        ServiceLocator.servicesMap[ConfigRepository::class.java.name] as ConfigRepository
    }
    private val lock = Any()
    private val updateStateUseCase by lazy {
        ServiceLocator.servicesMap[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
    }

    private val context by lazy { ServiceLocator.servicesMap[Context::class.java.name] as Context }

    /**
     * The app-wide instance, the one InstallService and the update screen use.
     */
    private val installViewModel by lazy {
        ViewModelProvider(
            ServiceLocator.servicesMap[AppViewModelStoreOwner::class.java.name] as AppViewModelStoreOwner,
            ViewModelProvider.NewInstanceFactory()
        )[InstallViewModel::class.java]
    }

    /**
     * MainScope runs launched blocks on the main thread under a SupervisorJob, so listener
     * callbacks from the collectors arrive on the main thread, and one failing launch does not
     * cancel the others.
     */
    private val scope: CoroutineScope = MainScope()

    /**
     * The launched bodies start only once the main thread is free, while the old-file check and
     * the install wiring run inside the constructor itself.
     */
    init {
        getSdkConfig()
        listenOnEntityStatusChanged()
        listenOnProgressChanged()
        updateRepository.checkOldFileNeedToBeDeleted()
        listenOnInstall()
    }

    /**
     * One collector turns a finished download into an install, with or without the update screen.
     * While the screen is there it hands the installer's intents on; without it, the manager does.
     */
    private fun listenOnInstall() {
        installViewModel.onViewCreated()
        // These observers are added with observeForever and never removed, not even by
        // cancelUpdateFlow, so they live as long as the LiveData does.
        installViewModel.installPackageObservable.observeForever {
            // When createLegacyInstallIntent returns null, nothing is started.
            if (!installViewModel.rootActivityCreated) createLegacyInstallIntent(context)?.let(::startInstaller)
        }
        installViewModel.openConfirmInstallIntentForResult.observeForever {
            if (!installViewModel.rootActivityCreated) startInstaller(it.confirmIntent)
        }
    }

    /**
     * The stored context may not be an Activity, and starting an activity from a non-Activity
     * context needs FLAG_ACTIVITY_NEW_TASK.
     */
    private fun startInstaller(intent: Intent) = context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    private fun getSdkConfig() {
        scope.launch {
            // Runs on the shared scope, so it is dropped if cancelUpdateFlow has already run.
            configRepository.getSdkConfigIfNeeded()
        }
    }

    private fun updateListeners(function: (UpdateStateListener) -> Unit) {
        // Callbacks run while the lock is held, so each pass reaches listeners in registration
        // order, and register or unregister from another thread waits until the pass ends. A
        // listener may register or unregister from its own callback: the pass goes over a copy.
        synchronized(lock) {
            listeners.toList().forEach {
                function.invoke(it)
            }
        }
    }

    /**
     * Every state gives one status callback; failed states also give an error callback, always
     * after the status. For example, FAILED_STORAGE sends FAILED, then code 11.
     */
    private fun listenOnEntityStatusChanged() {
        scope.launch {
            updateStateUseCase.entityState.collect {
                updateListeners { listener: UpdateStateListener -> listener.onUpdateStatusChanged(it.toInstallState()) }
                if (it.isFailed()) {
                    // installErrorCode is read when the failed state arrives, so the use case must
                    // have set it by then for INSTALL_FAILED to report the right code.
                    val errorCode = it.toErrorCode(updateStateUseCase.installErrorCode)
                    updateListeners { listener: UpdateStateListener ->
                        listener.onUpdateErrorHappened(errorCode)
                    }
                }
            }
        }
    }

    private fun listenOnProgressChanged() {
        scope.launch {
            updateRepository.progressFlow.collect {
                updateListeners { listener: UpdateStateListener ->
                    listener.onDownloadProgressChanged(
                        it.totalSize,
                        it.downloadedSize
                    )
                }
            }
        }
    }

    /**
     * The when has no else branch, so a new EntityState value does not compile until it is mapped.
     * PREPARING and DOWNLOADING both become DOWNLOADING, and three failure states collapse into
     * FAILED; only the error code tells them apart.
     */
    private fun EntityState.toInstallState(): UpdateStatus =
        when (this) {
            EntityState.NONE -> UpdateStatus.NONE
            EntityState.DISMISS_IMMEDIATE_UPDATE -> UpdateStatus.CANCELED_IMMEDIATE_UPDATE
            EntityState.PREPARING -> UpdateStatus.DOWNLOADING
            EntityState.DOWNLOADING -> UpdateStatus.DOWNLOADING
            EntityState.DOWNLOAD_FAILED -> UpdateStatus.FAILED
            EntityState.CHECKING -> UpdateStatus.CHECKING
            EntityState.DOWNLOAD_COMPLETED -> UpdateStatus.DOWNLOADED
            EntityState.FAILED_STORAGE -> UpdateStatus.FAILED
            EntityState.INSTALLING -> UpdateStatus.INSTALLING
            EntityState.INSTALL_FAILED -> UpdateStatus.FAILED
            EntityState.CANCELED -> UpdateStatus.CANCELED
            EntityState.INSTALLED -> UpdateStatus.INSTALLED
            EntityState.UP_TO_DATE -> UpdateStatus.UP_TO_DATE
        }

    /**
     * Only DOWNLOAD_FAILED (10) and FAILED_STORAGE (11) have fixed codes; every other state
     * reports the use case's installErrorCode.
     */
    private fun EntityState.toErrorCode(installErrorCode: Int): Int =
        when (this) {
            EntityState.DOWNLOAD_FAILED -> DOWNLOAD_FAILED_CODE
            EntityState.FAILED_STORAGE -> INSTALL_FAILED_CODE
            else -> installErrorCode
        }

    /**
     * The listener is called on the main thread; if the scope was cancelled, it is never called at
     * all.
     */
    override fun checkUpdateInfoStatus(updateInfoListener: UpdateInfoListener) {
        scope.launch {
            when (val result = updateRepository.getUpdateInfo()) {
                is Either.Failure -> {
                    updateInfoListener.onFailure(result.error.toUpdateInfoException())
                }

                is Either.Success -> {
                    updateInfoListener.onSuccess(result.value.toUpdateInfo())
                }
            }
        }
    }

    /**
     * With UI on by default, this opens UpdateActivity without checking anything first.
     */
    override fun startUpdateFlow(context: Context) = startUpdateFlow(context, true)

    /**
     * With UI on, updateInfo is not consulted: the screen opens whatever it says.
     */
    override fun startUpdateFlow(context: Context, updateInfo: UpdateInfo) = startUpdateFlow(context, updateInfo, true)

    /**
     * Only an explicit false hides the UI; null behaves like true. Without UI, when no update is
     * available nothing happens and no listener is told.
     */
    override fun startUpdateFlow(context: Context, updateInfo: UpdateInfo, shouldShowUi: Boolean?) {
        if (context is Activity && context.isFinishing) return

        if (shouldShowUi == false) {
            if (updateInfo.isUpdateAvailable(context)) {
                scope.launch {
                    updateRepository.startUpdate()
                }
            }
        } else {
            context.startActivity(UpdateActivity.getIntent(context))
        }
    }

    /**
     * Without UI, the info is fetched first and every listener gets onGetUpdateInfo for either
     * outcome; the download starts only on success with an update available.
     */
    override fun startUpdateFlow(context: Context, shouldShowUi: Boolean?) {
        if (shouldShowUi == false) {
            checkUpdateInfoStatus(object : UpdateInfoListener {
                override fun onFailure(cause: UpdateInfoException) {
                    updateListeners {
                        it.onGetUpdateInfo(UpdateInfoResult.Failure(cause))
                    }
                }

                override fun onSuccess(value: UpdateInfo) {
                    // Checked again after the fetch, because the Activity may finish while the
                    // request is running; the failure path does no such check and always notifies.
                    if (context is Activity && context.isFinishing) return

                    updateListeners {
                        it.onGetUpdateInfo(UpdateInfoResult.Success(value))
                    }
                    if (value.isUpdateAvailable(context)) {
                        scope.launch {
                            updateRepository.startUpdate()
                        }
                    }
                }
            })

        } else {
            if (context is Activity && context.isFinishing) return

            context.startActivity(UpdateActivity.getIntent(context))
        }
    }

    /**
     * Answers synchronously from the config repository, which may not yet hold the config
     * requested in init.
     */
    override fun getShareLink(): String = configRepository.getShareLink()

    /**
     * Shares lock with updateListeners, so calling this from another thread waits until any
     * current callback pass ends.
     */
    override fun registerListener(updateStateListener: UpdateStateListener) {
        synchronized(lock) {
            listeners.add(updateStateListener)
        }
    }

    override fun unregisterListener(updateStateListener: UpdateStateListener) {
        synchronized(lock) {
            listeners.remove(updateStateListener)
        }
    }

    override fun cancelUpdateFlow() {
        // A running download is stopped as the update screen's cancel stops it, outside the scope
        // so that cancelling the scope does not drop the stop. Cancelling the scope is permanent:
        // the state and progress collectors stop, and every later launch on this instance (update
        // checks, starting a download) is cancelled at once. Listeners still get CANCELED, sent
        // synchronously.
        scope.launch(NonCancellable) { updateRepository.stopUpdate() }
        scope.cancel()
        updateListeners { it.onUpdateStatusChanged(UpdateStatus.CANCELED) }
    }

    companion object {
        @Deprecated("")
        const val UNKNOWN_FAILED_CODE = -10000

        @Deprecated("InstallErrorCode.DOWNLOAD_FAILED will be returned")
        const val DOWNLOAD_FAILED_CODE = 10

        @Deprecated("InstallErrorCode.INSTALL_FAILED will be returned")
        const val INSTALL_FAILED_CODE = 11
    }
}
