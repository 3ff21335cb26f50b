package dev.kiki.core.installer.viewmodel

import android.content.Context
import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.kiki.core.download.model.Completed
import dev.kiki.core.helper.BuildInfo
import dev.kiki.core.helper.GlobalDispatchers
import dev.kiki.core.helper.SingleLiveEvent
import dev.kiki.core.installer.UpdateStateUseCase
import dev.kiki.core.installer.model.AppDownloaderModel
import dev.kiki.core.installer.model.InstallStatusDialogEntity
import dev.kiki.core.installer.model.InstallType
import dev.kiki.core.installer.model.SaiInstallUserConfirmModel
import dev.kiki.core.installer.service.InstallService
import dev.kiki.core.installer.sessionapiinstall.AppInstallationStatus
import dev.kiki.core.installer.sessionapiinstall.SaiInstallRepository
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.update.UpdateRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InstallViewModel : ViewModel() {
    companion object {
        const val INSTALL_CONFIRM_INTENT_REQUEST_CODE = 1400
    }

    private var rootActivityDestroyed = false
    private var pendingResumeJob: Job? = null

    private val updateStateUseCase: UpdateStateUseCase by lazy {
        ServiceLocator.servicesMap[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
    }
    private val updateRepository: UpdateRepository by lazy {
        ServiceLocator.servicesMap[UpdateRepository::class.java.name] as UpdateRepository
    }
    private val context: Context by lazy {
        ServiceLocator.servicesMap[Context::class.java.name] as Context
    }
    private val buildInfo: BuildInfo by lazy {
        ServiceLocator.servicesMap[BuildInfo::class.java.name] as BuildInfo
    }
    private val saiInstallRepository: SaiInstallRepository by lazy {
        ServiceLocator.servicesMap[SaiInstallRepository::class.java.name] as SaiInstallRepository
    }
    private val globalDispatchers: GlobalDispatchers by lazy {
        ServiceLocator.servicesMap[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }

    private val installPackage = SingleLiveEvent<AppDownloaderModel>()
    val installPackageObservable: LiveData<AppDownloaderModel> get() = installPackage
    private val _showInstallStatusDialog = SingleLiveEvent<InstallStatusDialogEntity>()
    val showInstallStatusDialog: LiveData<InstallStatusDialogEntity> get() = _showInstallStatusDialog
    private val _dismissInstallStatusDialog = SingleLiveEvent<Unit>()
    val dismissInstallStatusDialog: LiveData<Unit> get() = _dismissInstallStatusDialog

    private var pendingAppDownloaderModel: AppDownloaderModel? = null

    /**
     * Throws IllegalArgumentException when no install has been started yet.
     */
    private val pendingAppDownloader: AppDownloaderModel
        get() = requireNotNull(pendingAppDownloaderModel)

    private val _openConfirmInstallIntentForResult = SingleLiveEvent<SaiInstallUserConfirmModel>()
    val openConfirmInstallIntentForResult: LiveData<SaiInstallUserConfirmModel> get() = _openConfirmInstallIntentForResult

    private var installedPackageName = ""
    /**
     * Whether the update screen is there to hand the installer's intents on; until it is created,
     * the manager does.
     */
    var rootActivityCreated = false
        private set

    fun onViewCreated() {
        viewModelScope.launch {
            // The collection lasts for the life of viewModelScope. Each call to onViewCreated
            // starts another collector.
            updateRepository.downloadState.collect { downloadStatus ->
                if (downloadStatus == Completed){
                    // A Completed state with no downloadInfo starts nothing.
                    updateRepository.downloadInfo?.let{
                        startInstall(it)
                    }
                }
            }
        }
    }


    fun onPackageInstallationStatusChange(installStatus: AppInstallationStatus) {
        viewModelScope.launch {
            // CANCELLED and UNKNOWN are matched before the status helpers. A status that matches
            // no branch is ignored.
            when {
                installStatus == AppInstallationStatus.CANCELLED -> {
                    updateRepository.onCancelInstallHappened()
                    updateStateUseCase.onInstallCanceled()
                }
                installStatus == AppInstallationStatus.UNKNOWN -> {
                    installPackage.clear()
                }
                installStatus.isInstallationSuccessful() -> {
                    updateStateUseCase.onInstallFinished()
                }
                installStatus.isInstallerFailure() -> {
                    updateStateUseCase.onInstallFailed(installStatus.statusCode)
                }
            }
        }
    }

    fun onRootActivityCreate() {
        rootActivityCreated = true
    }

    fun onRootActivityResume() {
        // Cancel the previous delayed check
        pendingResumeJob?.cancel()

        // This is false on the first resume after onRootActivityDestroy, so that resume does not
        // report a confirmation result. It is reset to false below, so later resumes report it
        // again.
        if (!rootActivityDestroyed) {
            saiInstallRepository.onInstallationConfirmResultByUser()
        }

        /*
        After a short delay, dismiss the status dialog if an install is pending
         */
        pendingResumeJob = viewModelScope.launch {
            // The check runs 200 ms after resume. Pause or the next resume cancels it, so only the
            // latest resume that stays in the foreground runs it.
            delay(200)
            withContext(globalDispatchers.main) {
                // This is non-null only while a legacy install is held in installPackage. An
                // UNKNOWN status clears it.
                if (installPackage.value != null) {
                    dismissDialogIfInstalled()
                }
            }
        }
        rootActivityDestroyed = false
    }


    fun onRootActivityPause() {
        // Stops the delayed dialog check so it never runs while the activity is paused.
        pendingResumeJob?.cancel()
    }

    fun onRootActivityDestroy() {
        rootActivityCreated = false
        rootActivityDestroyed = true
    }

    /**
     * Marks the install as started and asks the UI to open the system confirmation intent
     *
     * @param confirmationIntent - intent to start installation activity
     */
    fun onUserConfirmPending(confirmationIntent: Intent) {
        // These extras mark the install as not from an unknown source and name this app as the
        // installer.
        confirmationIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        confirmationIntent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.packageName)
        // The result for this intent comes back with INSTALL_CONFIRM_INTENT_REQUEST_CODE.
        val data = SaiInstallUserConfirmModel(confirmationIntent, INSTALL_CONFIRM_INTENT_REQUEST_CODE)
        viewModelScope.launch {
            updateStateUseCase.onInstallStarted()
        }
        _openConfirmInstallIntentForResult.value = data
    }

    fun onInstallationUserConfirmationResult() {
        saiInstallRepository.onInstallationConfirmResultByUser()
    }

    /**
     * Starts installation of the last pending app again, if there is one
     */
    fun onInstallFinishedWithChangeToLegacy() {
        // Does nothing if startInstall has never run.
        pendingAppDownloaderModel?.let {
            startInstall(it)
        }
    }


    fun onActivityResult() {
        viewModelScope.launch {
            updateRepository.onCancelInstallHappened()
        }
    }

    /**
     * Main method to start new install request
     *
     * @param appDownloaderModel - AppDownloader object to install
     */
    private fun startInstall(appDownloaderModel: AppDownloaderModel) {
        pendingAppDownloaderModel = appDownloaderModel
        viewModelScope.launch {
            updateStateUseCase.onInstallStarted()
        }
        // pendingAppDownloaderModel was assigned just above, so pendingAppDownloader cannot throw
        // here.
        if (shouldUseSessionApi(pendingAppDownloader)) {
            launchInstallService(pendingAppDownloader)
        } else {
            // The legacy path clears any SAI installation state before the package is handed to
            // the UI observer.
            saiInstallRepository.clearInstallation()
            installPackage.postValue(pendingAppDownloader)
        }
    }

    /**
     * Method will return boolean, indicating if SAI can be used for this app
     * Rules are following:
     *
     * 1) App is forced to the legacy installer
     * ---> In that case system should use legacy installation
     *
     * 2) Model is an app bundle or has an additional file
     * ---> In that case system should use SAI installation
     *
     * 3) System can use SAI and the model asks for it
     * ---> In that case system should use SAI installation
     *
     * @return boolean, indicating if system can use SAI for this app. Default returned value is false since
     * system should use legacy installation by default
     */
    private fun shouldUseSessionApi(appDownloaderModel: AppDownloaderModel) =
            when {
                // This check comes first, so even an app bundle or a model with an additional file
                // goes to the legacy path when forced. It also sets installType to LEGACY on the
                // model as a side effect.
                saiInstallRepository.appIsForcedToLegacyInstaller() -> {
                    //Fallback to legacy installation and never touch SAI
                    appDownloaderModel.installType = InstallType.LEGACY
                    false
                }
                appDownloaderModel.isAppBundle || appDownloaderModel.hasAdditionalFile -> {
                    true
                }
                //Can use SAI and the model asks for it
                saiInstallRepository.isAbleToUseSessionApi() && appDownloaderModel.shouldUseSaiInstaller() -> true
                else -> false
            }


    private fun launchInstallService(appToInstall: AppDownloaderModel) {
        InstallService.createInstallAction(context, appToInstall)
    }


    /**
     * Dismisses the install status dialog when the installed package is this app
     */
    internal fun dismissDialogIfInstalled() {
        if (installedPackageName == context.packageName) {
            _dismissInstallStatusDialog.call()
        }
    }
}
