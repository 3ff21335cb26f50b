package dev.kiki.core.update.response

import com.google.gson.annotations.SerializedName

/**
 * SDK 配置信息
 * @param shareLink 商店地址
 */
class SDKConfigResponseDto(
    @SerializedName("download_link")
    val shareLink: String
)
