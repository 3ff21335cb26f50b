package dev.kiki.core.sharedsystem

/**
 * A system feature the device declares, with the version it reports.
 */
public class FeatureInfoDomain(
  val name: String,
  val versionCode: Int
)
