package dev.kiki.core.sharedsystem

/**
 * A shared library found on the device; versionCode is "-1" when it cannot be read.
 */
public class LibraryInfoDomain(
  val name: String,
  val type: LibraryTypeDomain,
  val versionCode: String
)
