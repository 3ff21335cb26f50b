/*
 * Copies package installer session progress into the install model shared through the service
 * locator. One callback instance is built per helper and reused, so unregistering removes exactly
 * the callback that was registered. Because the session id is ignored, progress from any session
 * overwrites the current model's progress.
 */
package dev.kiki.core.installer.sessionapiinstall.progress

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build

import androidx.annotation.RequiresApi

import dev.kiki.core.installer.sessionapiinstall.PackageInstallerSessionCallback
import dev.kiki.core.installer.sessionapiinstall.SaiInstallModelHolder
import dev.kiki.core.servicelocator.ServiceLocator

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class PackageInstallerHelper {

  private val context: Context by lazy {
    ServiceLocator.servicesMap[Context::class.java.name] as Context
  }

  private val saiInstallModelHolder: SaiInstallModelHolder by lazy {
    ServiceLocator.servicesMap[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder
  }

  /**
   * Built eagerly at construction, while the lazy context and holder are resolved only when
   * unregister or the first progress event needs them.
   */
  private val sessionCallback: PackageInstaller.SessionCallback = createSessionCallback()
  
  private fun createSessionCallback(): PackageInstaller.SessionCallback {
      return object : PackageInstallerSessionCallback() {
          override fun onProgressChanged(sessionId: Int, progress: Float) {
              updateProgress(progress)
          }
      }
  }

  // Installer reports progress as a fraction; the model stores it as a percentage.
  private fun updateProgress(progress: Float) {
      // Example: 0.437 × 100 gives 43.7, which toInt truncates to 43; nothing is written while no
      // sessions model is set.
      saiInstallModelHolder.sessionsInstallationModel?.progress = (progress * PERCENT_COEFFICIENT).toInt()
  }

  fun registerPackageInstallerCallback(context: Context) {
    val packageManager = context.packageManager
    val packageInstaller = packageManager.packageInstaller
    packageInstaller.registerSessionCallback(sessionCallback)
  }

  fun unregisterCallbacks() {
    val packageManager = context.packageManager
    val packageInstaller = packageManager.packageInstaller
    packageInstaller.unregisterSessionCallback(sessionCallback)
  }
  
  private companion object {
      const val PERCENT_COEFFICIENT = 100
  }
}
