package dev.kiki.core.sharedsystem

import com.google.gson.annotations.SerializedName

/**
 * Represents the shared system for updating client information.
 *
 * @property libraries List of libraries.
 * @property features List of features.
 */
public data class UpdateClientInfoRequestDto(
  @SerializedName("libraries") val libraries: List<LibraryDto>,
  @SerializedName("features") val features: List<FeatureDto>
)
