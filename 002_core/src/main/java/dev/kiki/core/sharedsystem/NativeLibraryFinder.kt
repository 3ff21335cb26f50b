package dev.kiki.core.sharedsystem

import java.io.File

/**
 * Finds the native libraries that the system exposes to apps through the NDK, as listed in the
 * system's public libraries file.
 */
public class NativeLibraryFinder {

  /**
   * Library names such as "libandroid.so"; comments and blank lines are skipped, and a missing or
   * unreadable list gives an empty result.
   */
  fun getNativeLibraryNames(): List<String> = runCatching {
    File(PUBLIC_LIBRARIES_FILE).readLines()
      .map { it.substringBefore('#').trim().substringBefore(' ') }
      .filter { it.isNotEmpty() }
  }.getOrDefault(emptyList())

  private companion object {
    const val PUBLIC_LIBRARIES_FILE = "/system/etc/public.libraries.txt"
  }
}
