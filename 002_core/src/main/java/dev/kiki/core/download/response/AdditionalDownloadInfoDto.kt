/*
 * Gson-mapped record of one extra file or split: size, hash, name, and the JSON "urls" list held
 * as cdnUrls.
 */
package dev.kiki.core.download.response

import com.google.gson.annotations.SerializedName

class AdditionalDownloadInfoDto(
    @SerializedName("size") val size: Long,
    @SerializedName("hash") val hash: String,
    @SerializedName("name") val name: String,
    @SerializedName("urls") val cdnUrls: List<String>
)
