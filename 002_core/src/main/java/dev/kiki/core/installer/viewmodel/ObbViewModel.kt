/*
 * Starts an OBB installation on the IO dispatcher and forwards the resulting status to the install
 * repository.
 */
package dev.kiki.core.installer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.kiki.core.helper.GlobalDispatchers
import dev.kiki.core.installer.model.AppDownloaderModel
import dev.kiki.core.installer.obb.ObbRepository
import dev.kiki.core.installer.sessionapiinstall.SaiInstallRepository
import dev.kiki.core.servicelocator.ServiceLocator
import kotlinx.coroutines.launch

class ObbViewModel : ViewModel() {
    /**
     * Dependencies resolve from the service locator on first use; the cast throws if the entry is
     * missing or of another type.
     */
    private val saiInstallRepository: SaiInstallRepository by lazy {
        ServiceLocator.servicesMap[SaiInstallRepository::class.java.name] as SaiInstallRepository
    }
    private val obbRepository: ObbRepository by lazy {
        ServiceLocator.servicesMap[ObbRepository::class.java.name] as ObbRepository
    }
    private val globalDispatchers: GlobalDispatchers by lazy {
        ServiceLocator.servicesMap[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }

    fun onObbInitialized(appDownloadModel: AppDownloaderModel) {
        // Runs in viewModelScope, so the work is cancelled when the view model is cleared,
        // possibly before the status reaches the repository.
        viewModelScope.launch(globalDispatchers.IO) {
            val status = obbRepository.createObbInstallation(appDownloadModel)
            saiInstallRepository.onObbInstallStatusChange(status)
        }
    }
}
