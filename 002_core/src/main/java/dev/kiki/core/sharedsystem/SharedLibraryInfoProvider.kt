package dev.kiki.core.sharedsystem

import android.content.Context
import android.content.pm.SharedLibraryInfo
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import dev.kiki.core.helper.BuildInfo
import dev.kiki.core.servicelocator.ServiceLocator

/**
 * Provides information about shared libraries installed on the device and native ndk libraries.
 */
@WorkerThread
public class SharedLibraryInfoProvider {
  /**
   * Services resolve from ServiceLocator on first use, not at construction. A missing entry makes
   * the cast throw at that point.
   */
  private val context: Context by lazy {
    ServiceLocator.servicesMap[Context::class.java.name] as Context
  }
  private val buildInfo: BuildInfo by lazy {
    ServiceLocator.servicesMap[BuildInfo::class.java.name] as BuildInfo
  }
  private val nativeLibraryFinder: NativeLibraryFinder by lazy {
    ServiceLocator.servicesMap[NativeLibraryFinder::class.java.name] as NativeLibraryFinder
  }

  /**
   * Retrieves information about installed shared libraries on the device.
   */
  private fun getInstalledLibraries(): List<LibraryInfoDomain> {
    // PackageManager.getSharedLibraries needs API 26 (O). Older devices only expose library names,
    // so every entry there gets version "-1" and TYPE_UNKNOWN.
    return if (buildInfo.isApiLevelAndUp(Build.VERSION_CODES.O)) {
      context.packageManager
        .getSharedLibraries(SHARED_LIBRARY_DEFAULT_FLAG)
        .map { toLibraryInfoDomain(it) }
    } else {
      // systemSharedLibraryNames may return null, which yields an empty list instead of failing.
      context.packageManager.systemSharedLibraryNames?.map {
        createLibraryInfo(
          it,
          VERSION_UNDEFINED_LIBRARY,
          LibraryTypeDomain.TYPE_UNKNOWN
        )
      } ?: listOf()
    }
  }

  /**
   * Converts a SharedLibraryInfo object to a LibraryInfoDomain object.
   *
   * @param info The SharedLibraryInfo object to convert.
   * @return The LibraryInfoDomain object.
   */
  @RequiresApi(Build.VERSION_CODES.O)
  private fun toLibraryInfoDomain(info: SharedLibraryInfo): LibraryInfoDomain {
    // longVersion exists only from API 28 (P). Below that the int version is used. Either way the
    // number becomes a string, e.g. 3 -> "3".
    val versionNumber = if (buildInfo.isApiLevelAndUp(Build.VERSION_CODES.P)) {
      info.longVersion
    } else {
      info.version
    }
    val libraryType = getLibraryType(info)
    return createLibraryInfo(info.name, versionNumber.toString(), libraryType)
  }

  /**
   * Return the type of shared library.
   *
   * @param info The SharedLibraryInfo object to check.
   * @return The type of shared library.
   */
  @RequiresApi(Build.VERSION_CODES.O)
  private fun getLibraryType(info: SharedLibraryInfo): LibraryTypeDomain {
    // Any type constant other than these three maps to TYPE_UNKNOWN.
    return when (info.type) {
      SharedLibraryInfo.TYPE_BUILTIN -> LibraryTypeDomain.BUILT_IN
      SharedLibraryInfo.TYPE_DYNAMIC -> LibraryTypeDomain.DYNAMIC
      SharedLibraryInfo.TYPE_STATIC -> LibraryTypeDomain.STATIC
      else -> LibraryTypeDomain.TYPE_UNKNOWN
    }
  }

  /**
   * Creates a LibraryInfoDomain object with the given data.
   *
   * @param name The name of the library.
   * @param version The version of the library.
   * @param type The type of the library.
   * @return The LibraryInfoDomain object.
   */
  private fun createLibraryInfo(
    name: String,
    version: String,
    type: LibraryTypeDomain
  ): LibraryInfoDomain {
    return LibraryInfoDomain(name, type, version)
  }

  /**
   * Retrieves a list of shared libraries.
   *
   * Combines the installed libraries from the package manager with
   * the native shared library names from the NDK. Returns the combined list.
   *
   * @return A combined list of installed libraries and native shared library names.
   */
  suspend fun getSharedLibraries(): List<LibraryInfoDomain> {
    // Package manager entries come first, then NDK entries. Duplicate names are kept, not merged.
    return getInstalledLibraries() + getNativeSharedLibraryNames()
  }

  /**
   * Retrieves native shared library names from the NDK.
   * @return A list of LibraryInfoDomain objects.
   * @see LibraryInfoDomain
   */
  @VisibleForTesting
  internal suspend fun getNativeSharedLibraryNames() : List<LibraryInfoDomain> {
    return nativeLibraryFinder.getNativeLibraryNames().map {
      createLibraryInfo(it, VERSION_UNDEFINED_LIBRARY, LibraryTypeDomain.NDK)
    }
  }

  private companion object {
    /**
     * Marks a version that cannot be read. It is kept as a string because LibraryInfoDomain stores
     * versions as strings.
     */
    const val VERSION_UNDEFINED_LIBRARY = "-1"
    /**
     * Zero asks getSharedLibraries for no extra match flags.
     */
    const val SHARED_LIBRARY_DEFAULT_FLAG = 0
  }
}
