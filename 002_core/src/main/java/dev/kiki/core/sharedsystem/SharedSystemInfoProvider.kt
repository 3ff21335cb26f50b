package dev.kiki.core.sharedsystem

import androidx.annotation.WorkerThread
import dev.kiki.core.servicelocator.ServiceLocator

/**
 *  This class provides methods to fetch information about
 *  the libraries and features installed on the device.
 *
 *  This class uses the [SharedFeatureProvider] and [SharedLibraryInfoProvider] classes
 *  to fetch the required information.
 */
public class SharedSystemInfoProvider {
  /**
   * Both providers resolve from ServiceLocator on first call. An unregistered provider makes the
   * cast throw then.
   */
  private val featureProvider: SharedFeatureProvider by lazy {
    ServiceLocator.servicesMap[SharedFeatureProvider::class.java.name] as SharedFeatureProvider
  }
  /**
   * getSharedSystemInfo fetches libraries before features, one after the other on the calling
   * coroutine.
   */
  private val libraryInfoProvider: SharedLibraryInfoProvider by lazy {
    ServiceLocator.servicesMap[SharedLibraryInfoProvider::class.java.name]
            as SharedLibraryInfoProvider
  }

  /**
   * Retrieves information about shared system libraries and features.
   *
   * @return [SharedSystemInfoDomain] [SharedSystemInfoDomain] containing a list of libraries
   * and a list of features.
   */
  @WorkerThread
  public suspend fun getSharedSystemInfo(): SharedSystemInfoDomain =
    SharedSystemInfoDomain(
      libraryInfoProvider.getSharedLibraries(),
      featureProvider.getSharedFeatureInfoList()
    )
}
