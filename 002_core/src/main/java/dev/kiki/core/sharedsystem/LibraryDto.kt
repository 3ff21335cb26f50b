/*
 * Gson form of one shared library, with its kind as a number.
 */
package dev.kiki.core.sharedsystem

import com.google.gson.annotations.SerializedName

public class LibraryDto(
  @SerializedName("name") val name: String,
  @SerializedName("type") val type: Int,
  @SerializedName("versionCode") val versionCode: String
)
