/*
 * Turns a free-up-space click into a system storage settings Intent suited to the device's API
 * level. It publishes the Intent once through a single-event LiveData for the UI to launch, then
 * reports the click to the update-state use case inside viewModelScope. Both collaborators are
 * looked up lazily in the ServiceLocator map by class name on first use. They must be registered
 * before onFreeUpSpaceClicked runs, or the cast throws.
 */
package dev.kiki.core.storage

import android.content.Intent
import android.os.Build
import android.os.storage.StorageManager.ACTION_MANAGE_STORAGE
import android.os.storage.StorageManager.EXTRA_REQUESTED_BYTES
import android.os.storage.StorageManager.EXTRA_UUID
import android.os.storage.StorageManager.UUID_DEFAULT
import android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.kiki.core.helper.BuildInfo
import dev.kiki.core.helper.SingleLiveEvent
import dev.kiki.core.installer.UpdateStateUseCase
import dev.kiki.core.servicelocator.ServiceLocator
import kotlinx.coroutines.launch

class StorageViewModel : ViewModel() {

    private val buildInfo: BuildInfo by lazy {
        ServiceLocator.servicesMap[BuildInfo::class.java.name] as BuildInfo
    }

    private val updateStateUseCase: UpdateStateUseCase by lazy {
        ServiceLocator.servicesMap[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
    }

    private val intentEvent = SingleLiveEvent<Intent?>()

    val intentLiveData: LiveData<Intent?> = intentEvent

    fun onFreeUpSpaceClicked() {
        // 2 × 30 MiB = 62914560 bytes, sent as the amount the system should try to free.
        val requestedBytes = 2 * 30 * 1024 * 1024L
        // ACTION_MANAGE_STORAGE is used from API 25, but its extras are attached only from API 26;
        // older devices get the general internal storage settings screen.
        val intent = if (buildInfo.isApiLevelAndUp(Build.VERSION_CODES.N_MR1)) {
            val manageStorageIntent = Intent(ACTION_MANAGE_STORAGE)
            if (buildInfo.isApiLevelAndUp(Build.VERSION_CODES.O)) {
                manageStorageIntent.putExtra(EXTRA_REQUESTED_BYTES, requestedBytes)
                manageStorageIntent.putExtra(EXTRA_UUID, UUID_DEFAULT)
            }
            manageStorageIntent
        } else {
            Intent(ACTION_INTERNAL_STORAGE_SETTINGS)
        }
        // Setting value directly requires the main thread, so this method must be called from it.
        intentEvent.value = intent
        viewModelScope.launch {
            updateStateUseCase.onFreeUpSpaceClicked()
        }
    }
}
