/*
 * Holds one installation's session id, state and progress. The state and progress setters push
 * each new value into a StateFlow for observers. Equality and hashing use only appDownloaderModel.
 */
package dev.kiki.core.installer.sessionapiinstall.model

import dev.kiki.core.installer.model.AppDownloaderModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the installation session id, state and progress of an [AppDownloaderModel].
 */
data class SaiInstallationModel(
  val appDownloaderModel: AppDownloaderModel
) {
  var sessionId: Int = -1

  var state: SaiInstallationState = SaiInstallationState.Initialized
    set(value) {
      field = value
      // The flow emits only when the new value differs from its current one.
      _installationStateFlow.value = value
    }

  var progress: Int = 0
    set(value) {
      field = value
      _progressFlow.value = value
    }

  val installationStateFlow get() = _installationStateFlow

  val progressFlow get() = _progressFlow

  /** Other private properties **/
  private val _installationStateFlow = MutableStateFlow<SaiInstallationState>(SaiInstallationState.Initialized)
  /**
   * Seeded from progress, which is already 0 because it is initialized earlier.
   */
  private val _progressFlow = MutableStateFlow(progress)
}
