/*
 * Holds the update-info request body that Gson serializes: request properties, app token, version
 * code, client info, and the optional signature, OBB hash and split hash lists.
 */
package dev.kiki.core.update.request

import com.google.gson.annotations.SerializedName
import dev.kiki.core.data.dto.RequestProperties
import dev.kiki.core.sharedsystem.UpdateClientInfoRequestDto

/**
 * The properties obbInfos and splitInfos go to the JSON keys obbHashInfo and splitHashInfo, not to
 * their own names.
 */
class UpdateInfoRequestDto(
    @SerializedName("requestProperties")
    val requestProperties: RequestProperties,
    @SerializedName("appToken")
    val appToken: String,
    @SerializedName("versionCode")
    val versionCode: Long,
    @SerializedName("signs")
    val signs: List<String>?,
    @SerializedName("updateClientInfoRequestDto")
    val updateClientInfoRequestDto: UpdateClientInfoRequestDto,
    @SerializedName("obbHashInfo")
    val obbInfos: List<ObbInfoDto>?,
    @SerializedName("splitHashInfo")
    val splitInfos: List<SplitInfoDto>?
)
