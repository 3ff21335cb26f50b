package dev.kiki.core.update.response

import com.google.gson.annotations.SerializedName
import dev.kiki.core.download.response.DownloadInfoResponseDto

/**
 * 更新信息
 * @param description 更新描述
 * @param availableVersionCode 发布版本号
 * @param updateType 更新类型
 * @param name 发布名称
 * @param releaseNotes 变更日志
 * @param availableVersionName 发布版本名称
 * @param downloadSize 下载大小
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
