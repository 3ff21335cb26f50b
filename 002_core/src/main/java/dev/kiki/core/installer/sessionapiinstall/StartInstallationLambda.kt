/*
 * Runs one installation for a download model. It calls the initialize callback first, then goes
 * through the repository's catching wrapper either to the OBB move or to the regular install
 * attempt.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.installer.model.AppDownloaderModel

internal class StartInstallationLambda(
  private val repository: SaiInstallRepository,
  private val model: AppDownloaderModel,
  private val onInitialize: (AppDownloaderModel) -> Unit
) {

  suspend fun run() {
    onInitialize(model)
    // This check runs after onInitialize, so the callback always sees the model before any install
    // step starts.
    if (repository.checkObbFilesToMove(model)) {
      this.repository.installCatching(model) { model -> repository.startObbInstallation(model) }

    } else {
      this.repository.installCatching(model) { model -> repository.tryForInstallation(model) }
    }
  }
}
