package dev.kiki.core.data.dto

import com.google.gson.annotations.SerializedName

/**
 * Body of an HTTP error from the update server. Gson leaves properties null when the key is
 * missing.
 */
class ErrorResponseDto(
    @SerializedName("properties")
    val properties: Properties?
) {
    class Properties(
        @SerializedName("errorCode")
        val errorCode: Int,
        @SerializedName("errorMessage")
        val errorMessage: String
    )
}
