/*
 * Exposes the repository's tryForInstallation as a callable object, passing the downloader model
 * through and returning the repository's result.
 */
package dev.kiki.core.installer.sessionapiinstall

import dev.kiki.core.installer.model.AppDownloaderModel

internal class TryForInstallationReference(
    private val repository: SaiInstallRepository,
) {

    suspend operator fun invoke(appDownloaderModel: AppDownloaderModel) =
        repository.tryForInstallation(appDownloaderModel)
}
