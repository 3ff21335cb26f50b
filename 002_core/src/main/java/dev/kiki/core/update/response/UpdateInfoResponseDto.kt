package dev.kiki.core.update.response

import com.google.gson.annotations.SerializedName
import dev.kiki.core.download.response.DownloadInfoResponseDto

/**
 * Update information
 * @param description update description
 * @param availableVersionCode released version code
 * @param updateType update type
 * @param name release name
 * @param releaseNotes change log
 * @param availableVersionName released version name
 * @param downloadSize download size
 */
data class UpdateInfoResponseDto(
    @SerializedName("name")
    val name: String,
    @SerializedName("availableVersionCode")
    val availableVersionCode: Long,
    @SerializedName("updateType")
    val updateType: Int,
    @SerializedName("description")
    val description: String,
    @SerializedName("releaseNotes")
    val releaseNotes: List<String>,
    @SerializedName("availableVersionName")
    val availableVersionName: String,
    @SerializedName("downloadSize")
    val downloadSize: Long,
    @SerializedName("downloadInfo")
    val downloadInfoResponseDto: DownloadInfoResponseDto?
)
