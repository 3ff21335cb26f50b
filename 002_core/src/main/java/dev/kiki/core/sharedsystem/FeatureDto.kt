/*
 * Gson form of one system feature: its name and reported version.
 */
package dev.kiki.core.sharedsystem

import com.google.gson.annotations.SerializedName

public class FeatureDto(
  @SerializedName("name") val name: String,
  @SerializedName("versionCode") val versionCode: Int
)
