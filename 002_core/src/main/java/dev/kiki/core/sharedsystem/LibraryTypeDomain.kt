package dev.kiki.core.sharedsystem

/**
 * Kind of a shared library; value is what the update request carries. The first three follow
 * SharedLibraryInfo's TYPE_BUILTIN, TYPE_DYNAMIC and TYPE_STATIC.
 */
public enum class LibraryTypeDomain(val value: Int) {
  BUILT_IN(0),
  DYNAMIC(1),
  STATIC(2),
  NDK(3),
  TYPE_UNKNOWN(-1),
}
