package dev.kiki.core.update.response

import com.google.gson.annotations.SerializedName

/**
 * SDK configuration
 * @param shareLink store address
 */
class SDKConfigResponseDto(
    @SerializedName("download_link")
    val shareLink: String
)
