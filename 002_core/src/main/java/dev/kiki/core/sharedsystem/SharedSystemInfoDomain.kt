package dev.kiki.core.sharedsystem

/**
 * Represents the shared system information.
 *
 * @property libraryInfo The information about the shared libraries.
 * @property featureInfo The information about the shared features.
 */
public class SharedSystemInfoDomain(
  private val libraryInfo: List<LibraryInfoDomain>,
  private val featureInfo: List<FeatureInfoDomain>
) {

  /**
   * Generates a [UpdateClientInfoRequestDto] object from the current instance.
   *
   * @return A [UpdateClientInfoRequestDto] object containing the data
   * of the current instance.
   */
  public fun toUpdateClientInfoRequestDto() = UpdateClientInfoRequestDto(
    libraries = libraryInfo.map {
      // The type is sent as its value field, not as the enum name, so renaming enum constants
      // leaves the payload unchanged.
      LibraryDto(
        it.name,
        it.type.value,
        it.versionCode
      )
    },
    features = featureInfo.map { FeatureDto(it.name, it.versionCode) }
  )
}
