/*
 * Pairs an OBB file name with its hash, which Gson writes under the JSON key sha1hash.
 */
package dev.kiki.core.update.request

import com.google.gson.annotations.SerializedName

class ObbInfoDto(
    @SerializedName("name")
    val name: String,
    @SerializedName("sha1hash")
    val hash: String
)
