/*
 * Runs app installations as an Android service that is driven by start intents. onStartCommand
 * takes the last dot-separated part of the intent action and either starts an installation from a
 * serialized model in the extras or clears the current installation. From the callback passed to
 * startInstallation, the service collects the installation state flow on the IO dispatcher and
 * switches to the main dispatcher for each state. Each state is routed to the install or OBB view
 * model, both obtained through a store owner from the service locator. A finished state reports
 * its outcome and stops the service, and onDestroy cancels the lifecycle scope that runs the
 * collectors.
 */
package dev.kiki.core.installer.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import dev.kiki.core.helper.AppViewModelStoreOwner
import dev.kiki.core.helper.GlobalDispatchers
import dev.kiki.core.helper.launchInstallService
import dev.kiki.core.installer.action.InstallServiceAction
import dev.kiki.core.installer.model.AppDownloaderModel
import dev.kiki.core.installer.sessionapiinstall.SaiInstallRepository
import dev.kiki.core.installer.sessionapiinstall.model.SaiInstallationState
import dev.kiki.core.installer.sessionapiinstall.state.SaiInstallStateRepository
import dev.kiki.core.installer.viewmodel.InstallViewModel
import dev.kiki.core.installer.viewmodel.ObbViewModel
import dev.kiki.core.servicelocator.ServiceLocator
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InstallService : LifecycleService() {
    /**
     * Each dependency is looked up by class name in ServiceLocator on first access. A missing
     * entry makes the non-null cast throw at that point, not when the service is created.
     */
    private val saiInstallStateRepository: SaiInstallStateRepository by lazy {
        ServiceLocator.servicesMap[SaiInstallStateRepository::class.java.name] as SaiInstallStateRepository
    }

    internal val saiInstallRepository: SaiInstallRepository by lazy {
        ServiceLocator.servicesMap[SaiInstallRepository::class.java.name] as SaiInstallRepository
    }

    internal val globalDispatchers: GlobalDispatchers by lazy { ServiceLocator.servicesMap[GlobalDispatchers::class.java.name] as GlobalDispatchers }

    private val appViewModelStoreOwner: AppViewModelStoreOwner by lazy { ServiceLocator.servicesMap[AppViewModelStoreOwner::class.java.name] as AppViewModelStoreOwner }

    private val viewModelFactory: ViewModelProvider.Factory by lazy {
        ViewModelProvider.NewInstanceFactory()
    }

    /**
     * The view model is scoped to the looked-up store owner rather than to this service.
     * NewInstanceFactory builds it through its no-argument constructor.
     */
    private val installViewModel: InstallViewModel by lazy {
        ViewModelProvider(
            appViewModelStoreOwner,
            viewModelFactory
        )[InstallViewModel::class.java]
    }

    private val obbViewModel: ObbViewModel by lazy {
        ViewModelProvider(
            appViewModelStoreOwner,
            viewModelFactory,
        )[ObbViewModel::class.java]
    }

    companion object {
        fun createInstallAction(
            context: Context,
            appDownloadModel: AppDownloaderModel,
        ) {
            // The key written here must match the one read in extractAppDownloaderModel.
            launchInstallService(
                context,
                InstallServiceAction.CREATE_INSTALL_ACTION,
                Bundle().apply {
                    putSerializable("app_model_key", appDownloadModel)
                },
            )
        }

        /**
         * Returns null when the bundle is absent, the key is missing or the value is another type,
         * and onStartCommand then does nothing.
         */
        private fun extractAppDownloaderModel(bundle: Bundle?): AppDownloaderModel? =
            bundle
                ?.getSerializable(
                    "app_model_key",
                ) as? AppDownloaderModel
    }

    /**
     * For example, "x.y.z" gives "z". An action without a dot is returned whole, and a null action
     * stays null.
     */
    private fun extractActionSuffix(intentAction: String?): String? = intentAction?.substringAfterLast(".")

    private fun startAppInstallation(appDownloadModel: AppDownloaderModel) {
        // Each time the callback runs, listenToSaiInstallationStateChanges launches a further
        // collector.
        saiInstallRepository.startInstallation(appDownloadModel) {
            listenToSaiInstallationStateChanges(it)
        }
    }

    private fun cancelInstallation() {
        saiInstallRepository.clearInstallation()
    }

    private fun listenToSaiInstallationStateChanges(appDownloadModel: AppDownloaderModel) {
        val installationStateFlow = saiInstallStateRepository.stateFlow
        // Collection runs on IO, but every state is handled on main because
        // handleInstallationState is marked @MainThread. The failure call runs only when stateFlow
        // is null, not when collection ends.
        lifecycleScope.launch(globalDispatchers.IO) {
            installationStateFlow?.collect {
                withContext(globalDispatchers.main) {
                    handleInstallationState(it, appDownloadModel)
                }
            } ?: saiInstallRepository.onInstallationStateListenFailure()
        }
    }

    @MainThread
    internal fun handleInstallationState(
        installationState: SaiInstallationState,
        appDownloadModel: AppDownloaderModel,
    ) {
        // States other than these three are ignored.
        when (installationState) {
            is SaiInstallationState.UserConfirmPending -> handleUserConfirmPending(installationState)
            is SaiInstallationState.ObbInitialize -> handleObbInitialize(appDownloadModel)
            is SaiInstallationState.Finished -> handleInstallFinished(installationState)

            else -> {}
        }
    }

    private fun handleUserConfirmPending(installationState: SaiInstallationState.UserConfirmPending) {
        installViewModel.onUserConfirmPending(installationState.confirmationIntent)
    }

    private fun handleObbInitialize(appDownloadModel: AppDownloaderModel) {
        obbViewModel.onObbInitialized(appDownloadModel)
    }

    private fun handleInstallFinished(installationState: SaiInstallationState.Finished) {
        // Both branches notify the view model first and then stop the service.
        if (installationState.shouldUseLegacyInstall()) {
            installViewModel.onInstallFinishedWithChangeToLegacy()
            stopService()
        } else {
            installViewModel.onPackageInstallationStatusChange(installationState.result.toAppInstallationStatus())
            stopService()
        }
    }

    private fun stopService() {
        stopForeground(true)
        stopSelf()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // Calling super lets LifecycleService dispatch its start lifecycle event.
        super.onStartCommand(intent, flags, startId)
        when (extractActionSuffix(intent?.action)) {
            InstallServiceAction.CREATE_INSTALL_ACTION.actionName -> {
                extractAppDownloaderModel(
                    intent?.extras,
                )?.run(::startAppInstallation)
            }

            InstallServiceAction.CANCEL_INSTALL_ACTION.actionName -> cancelInstallation()
        }

        // With START_STICKY the system may restart the service with a null intent. The suffix is
        // then null and neither branch runs.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope stops any running state collectors before the service tears down.
        lifecycleScope.cancel()
        super.onDestroy()
    }
}
