/*
 * Exposes the install progress percentage kept in the shared install model. On Lollipop and later,
 * constructing it also creates a helper and registers its installer callback. Build info and
 * context are read from the service locator during construction, so both must be registered there
 * first.
 */
package dev.kiki.core.installer.sessionapiinstall.progress

import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi

import dev.kiki.core.helper.BuildInfo
import dev.kiki.core.installer.sessionapiinstall.SaiInstallModelHolder
import dev.kiki.core.servicelocator.ServiceLocator

import kotlinx.coroutines.flow.StateFlow

class SaiInstallProgressDataSource {

  private val saiInstallModelHolder: SaiInstallModelHolder by lazy {
    ServiceLocator.servicesMap[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder
  }

  private var packageInstallerHelper: PackageInstallerHelper? = null

  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  private fun registerInstallerCallback(context: Context) {
    packageInstallerHelper?.registerPackageInstallerCallback(context)
  }
  
  init {
      val buildInfo = ServiceLocator.servicesMap[BuildInfo::class.java.name] as BuildInfo
      if (buildInfo.isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP)) {
        packageInstallerHelper = PackageInstallerHelper()
        val context = ServiceLocator.servicesMap[Context::class.java.name] as Context
        registerInstallerCallback(context)
      }
  }

  fun getSessionProgressFlow(): StateFlow<Int>? {
    // Returns null while no sessions model is set; the model is read on every call, so a model set
    // later is picked up.
    return saiInstallModelHolder.sessionsInstallationModel?.progressFlow
  }

  fun getProgressValue(): Int? {
    return getSessionProgressFlow()?.value
  }

  fun unregisterCallbacks() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      packageInstallerHelper?.unregisterCallbacks()
    }
  }
}
