/*
 * Gson-mapped description of one package diff: its download URLs, size and hash, plus an upgrade
 * version code and an old-version hash.
 */
package dev.kiki.core.download.response

import com.google.gson.annotations.SerializedName

class DiffDownloadInfoDto(
    @SerializedName("urls") val urls: List<String>,
    @SerializedName("size") val size: Long,
    @SerializedName("hash") val hash: String,
    @SerializedName("upgradeVersionCode") val upgradeVersionCode: Long,
    @SerializedName("oldVersionHash") val oldVersionHash: String
)
