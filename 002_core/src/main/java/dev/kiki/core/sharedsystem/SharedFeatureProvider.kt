package dev.kiki.core.sharedsystem

import android.content.Context
import android.os.Build
import dev.kiki.core.servicelocator.ServiceLocator

/**
 * Provides the system features the device declares.
 */
public class SharedFeatureProvider {
  private val context: Context by lazy {
    ServiceLocator.servicesMap[Context::class.java.name] as Context
  }

  /**
   * The OpenGL ES entry has no name and is left out. Feature versions exist from API 24; below it
   * every version is 0.
   */
  fun getSharedFeatureInfoList(): List<FeatureInfoDomain> =
    context.packageManager.systemAvailableFeatures.mapNotNull { feature ->
      val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) feature.version else 0
      feature.name?.let { FeatureInfoDomain(it, version) }
    }
}
